// Stand-in for the tracking server: answers the app's /api/ calls on loopback, and, as the JVM's
// HTTP proxy, the addresses the app names itself (internet check, demo server, route images).
package trackingserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Date
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

object TrackingServer {
    private var socket: ServerSocket? = null
    lateinit var store: Store
        private set
    /** The stand-in's key store, also the trust store that StandIn hands the app's JVM. */
    val tlsStore = File(System.getProperty("trackingserver.tls", "stubs/server-tls.p12"))
    private val tls by lazy {
        val keys = KeyStore.getInstance("PKCS12").apply { tlsStore.inputStream().use { load(it, "standin".toCharArray()) } }
        SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "standin".toCharArray()) }.keyManagers, null, null)
        }
    }
    private val reasons = mapOf(200 to "OK", 401 to "Unauthorized", 404 to "Not Found", 410 to "Gone", 422 to "Unprocessable Entity")

    /** Loads the seed afresh and listens on loopback; port 0 takes a free one. Returns the bound port. */
    fun start(port: Int = 0, seed: File = File(System.getProperty("trackingserver.seed", "stubs/server-seed.json"))): Int {
        store = Store(JsonParser().parse(seed.readText()).asJsonObject, Date().time)
        val ss = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        socket = ss
        thread(isDaemon = true, name = "tracking-server") {
            while (!ss.isClosed) {
                val s = try { ss.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { s.use { runCatching { serve(it) } } }
            }
        }
        return ss.localPort
    }

    fun stop() {
        socket?.close()
        socket = null
    }

    private fun params(s: String?) = s.orEmpty().split('&').filter { it.isNotEmpty() }
        .groupBy({ URLDecoder.decode(it.substringBefore('='), "UTF-8") }, { URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") })

    /** One request per connection. A proxied request carries the absolute address in its request line. */
    private fun serve(s: Socket) {
        s.soTimeout = 30000
        val input = DataInputStream(BufferedInputStream(s.getInputStream()))
        fun line(): String? {
            val b = ByteArrayOutputStream()
            while (true) {
                val c = input.read()
                if (c < 0) return if (b.size() == 0) null else b.toString("UTF-8")
                if (c == '\n'.code) return b.toString("UTF-8").trimEnd('\r')
                b.write(c)
            }
        }
        val request = line()?.split(' ')?.takeIf { it.size >= 2 } ?: return
        val headers = generateSequence { line()?.takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        if (request[0] == "CONNECT") {
            // An https address through the proxy: the tunnel's TLS ends here, with the certificate of
            // stubs/server-tls.p12 (made for demo.tracking.example), and the request inside is served as any other
            s.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
            return serve((tls.socketFactory.createSocket(s, request[1].substringBefore(':'), 443, true) as SSLSocket).apply { useClientMode = false })
        }
        val body = ByteArray(headers["content-length"]?.toInt() ?: 0).also { input.readFully(it) }
        val uri = URI(request[1])
        val (code, type, bytes) = synchronized(this) { reply(request[0], uri, headers, String(body, Charsets.UTF_8)) }
        s.getOutputStream().apply {
            write("HTTP/1.1 $code ${reasons[code]}\r\nContent-Type: $type\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray())
            write(bytes)
            flush()
        }
    }

    private fun reply(method: String, uri: URI, headers: Map<String, String>, body: String): Triple<Int, String, ByteArray> {
        val path = uri.path.orEmpty().ifEmpty { "/" }
        val base = "http://" + (uri.rawAuthority ?: headers["host"])
        val (code, reply) = try {
            when {
                path.startsWith("/api/") -> 200 to api(method, path.removePrefix("/api/").trim('/'), params(uri.rawQuery), body, headers["content-type"].orEmpty(), base)
                path.endsWith(".png") -> return Triple(200, "image/png", png(path.hashCode()))
                path.startsWith("/sharing/") -> 200 to store.shared(path.substringAfterLast('/'))
                path == "/" -> return Triple(200, "text/html", "<html><body>OK</body></html>".toByteArray())
                else -> throw Fail(404, "Not found.")
            }
        } catch (e: Fail) {
            e.code to mapOf("status" to 0, "message" to e.message)
        }
        return Triple(code, "application/json; charset=utf-8", Gson().toJson(reply).toByteArray())
    }

    private fun api(method: String, p: String, query: Map<String, List<String>>, body: String, type: String, base: String): Any? {
        val form = if (type.startsWith("application/x-www-form-urlencoded")) params(body) else emptyMap()
        val json = if (type.startsWith("application/json")) JsonParser().parse(body) as? JsonObject else null
        fun f(k: String) = form[k]?.firstOrNull()
        if (method == "POST" && p == "login") return store.login(f("email"), f("password"))
        val u = store.user(query["user_api_hash"]?.firstOrNull()) ?: throw Fail(401, "Unauthenticated.")
        val id = p.split('/').getOrNull(1)?.toIntOrNull()
        return when ("$method " + p.replace(Regex("/\\d+"), "/#")) {
            "POST user/password" -> store.changePassword(u, f("password"), f("password_confirmation"))
            "POST user/push_token" -> store.setPushToken(u, f("token"))
            "GET devices" -> store.deviceGroups(u)
            "GET devices/form_data" -> store.formData(u)
            "POST devices" -> store.saveDevice(u, null, json)
            "PUT devices/#" -> store.saveDevice(u, id, json)
            "POST devices/update" -> store.updateDevice(u, form)
            "GET history" -> store.history(u, query, base)
            "GET events" -> store.events(u, query["device_id"]?.firstOrNull()?.toIntOrNull())
            "GET devices/#/commands" -> store.commands(u, id)
            "POST devices/#/commands" -> store.sendCommand(u, id, f("type"))
            "POST share_links" -> store.shareLink(u, form, base)
            "GET pois" -> mapOf("items" to mapOf("mapIcons" to store.own("pois", u)))
            "GET alerts" -> store.own("alerts", u)
            "POST alerts" -> store.addAlert(u, form)
            "DELETE alerts/#" -> store.delete("alerts", u, id)
            "GET custom_events" -> store.customEvents(u, query["device_id"].orEmpty())
            "POST custom_events" -> store.addCustomEvent(u, form)
            "POST geofences" -> store.addGeofence(u, form)
            "DELETE geofences/#" -> store.delete("geofences", u, id)
            "GET tasks/statuses" -> mapOf("items" to store.t("task_statuses"))
            "GET tasks/priorities" -> mapOf("items" to store.t("task_priorities"))
            "POST tasks" -> store.saveTask(u, json)
            else -> throw Fail(404, "Not found.")
        }
    }

    /** A 16x16 PNG of one colour taken from the seed. */
    private fun png(seed: Int): ByteArray {
        val row = ByteArray(1 + 16 * 3).also { r -> for (x in 0 until 16) for (c in 0..2) r[1 + x * 3 + c] = (seed shr (c * 8)).toByte() }
        val pixels = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { z -> repeat(16) { z.write(row) } } }.toByteArray()
        val out = ByteArrayOutputStream()
        fun int(v: Int) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
        fun chunk(type: String, data: ByteArray) {
            val td = type.toByteArray() + data
            out.write(int(data.size)); out.write(td); out.write(int(CRC32().apply { update(td) }.value.toInt()))
        }
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk("IHDR", int(16) + int(16) + byteArrayOf(8, 2, 0, 0, 0))
        chunk("IDAT", pixels)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}

fun main(args: Array<String>) {
    val port = TrackingServer.start(args.getOrNull(0)?.toInt() ?: 8090)
    println("Tracking server stand-in at http://127.0.0.1:$port/ (custom server 127.0.0.1:$port; proxy for the app's own addresses)")
    Thread.currentThread().join()
}
