// Stand-in for the tracking server: its data, loaded from the seed file, kept in memory and changed by the calls.
package trackingserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.*

class Fail(val code: Int, message: String) : Exception(message)

/** One stored position; speed in km/h, course in degrees. */
class Pos(val t: Long, val lat: Double, val lng: Double, val speed: Int, val course: Int, val address: String?)

fun JsonObject.int(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString

class Store(private val seed: JsonObject, start: Long) {
    /** Seed minutes count from the server's start, so there are positions today and yesterday whenever it runs. */
    private val t0 = start / 60000 * 60000
    private val tables = seed.entrySet().filter { it.value.isJsonArray }
        .associate { (k, v) -> k to v.asJsonArray.map { it.asJsonObject }.toMutableList() }.toMutableMap()
    private val tracks = t("devices").associate { it.int("id") to track(it.getAsJsonArray("track")) }
    /** Commands sent to devices, oldest first. */
    val sent = mutableListOf<JsonObject>()
    /** Date() reads the wall clock also under Robolectric, which fakes System.currentTimeMillis() in the code it loads. */
    private val now get() = Date().time
    private val dayTime = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US)
    private val rawTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    fun t(name: String) = tables.getOrPut(name) { mutableListOf() }
    fun own(name: String, u: JsonObject) = t(name).filter { it.int("user_id") == u.int("id") }
    fun user(hash: String?) = t("users").find { hash != null && it.str("api_hash") == hash }
    fun pushToken(email: String) = t("users").find { it.str("email") == email }?.str("push_token")
    private fun nextId(name: String) = (t(name).maxOfOrNull { it.int("id") } ?: 0) + 1
    private fun ownDevice(u: JsonObject, id: Int?) =
        own("devices", u).find { it.int("id") == id } ?: throw Fail(404, "Device not found.")

    private fun add(name: String, u: JsonObject, rec: JsonObject): Int {
        val id = nextId(name)
        rec.addProperty("id", id); rec.addProperty("user_id", u.int("id")); t(name).add(rec)
        return id
    }

    fun delete(name: String, u: JsonObject, id: Int?): Any {
        if (!t(name).removeIf { it.int("id") == id && it.int("user_id") == u.int("id") }) throw Fail(404, "Not found.")
        return ok()
    }

    private fun ok(id: Int? = null) = mapOf("status" to 1, "id" to id)

    fun login(email: String?, password: String?): Any {
        val u = t("users").find { it.str("email").equals(email?.trim(), true) && it.str("password") == password }
            ?: return mapOf("status" to 0, "message" to "Wrong email or password.")
        return mapOf("status" to 1, "user_api_hash" to u.str("api_hash"), "permissions" to u["permissions"])
    }

    fun changePassword(u: JsonObject, password: String?, confirmation: String?): Any {
        if (password.isNullOrEmpty()) throw Fail(422, "The password field is required.")
        if (password != confirmation) throw Fail(422, "The password confirmation does not match.")
        u.addProperty("password", password)
        return ok()
    }

    fun setPushToken(u: JsonObject, token: String?): Any {
        u.addProperty("push_token", token); return ok()
    }

    // ---- positions ----

    private fun track(track: JsonArray?): List<Pos> {
        val out = ArrayList<Pos>()
        val e = track?.map { it.asJsonArray } ?: return out
        fun place(n: String) = seed.getAsJsonObject("places").getAsJsonArray(n)
        fun pt(a: JsonArray) = a[0].asDouble to a[1].asDouble
        // Unlike a real tracking server, where positions arrive from devices, these are computed
        // from the seed's timed stops and routes. There is one report every 30 minutes while
        // parked and one a minute while driving.
        e.forEachIndexed { i, w ->
            val m0 = w[0].asInt
            val from = w[1].asString
            val a = place(from)
            val next = e.getOrNull(i + 1)
            if (next == null || next[1].asString == from) {
                // parked: a report every 30 minutes
                for (m in m0 until (next?.get(0)?.asInt ?: m0 + 1) step 30)
                    out += Pos(t0 + m * 60000L, pt(a).first, pt(a).second, 0, out.lastOrNull()?.course ?: 0, a[2].asString)
            } else {
                val to = next[1].asString
                val routes = seed.getAsJsonObject("routes")
                val via = routes.getAsJsonArray("$from>$to")?.map { pt(it.asJsonArray) }
                    ?: routes.getAsJsonArray("$to>$from")?.map { pt(it.asJsonArray) }?.reversed() ?: emptyList()
                val path = listOf(pt(a)) + via + listOf(pt(place(to)))
                val cum = path.indices.runningFold(0.0) { s, k -> if (k == 0) s else s + km(path[k - 1], path[k]) }.drop(1)
                val minutes = next[0].asInt - m0
                // eases in and out: the speed follows the derivative of (1 - cos(pi u)) / 2
                for (k in 0 until minutes) {
                    val d = cum.last() * (1 - cos(PI * k / minutes)) / 2
                    val j = (cum.indexOfFirst { it >= d } - 1).coerceIn(0, path.size - 2)
                    val f = if (cum[j + 1] > cum[j]) (d - cum[j]) / (cum[j + 1] - cum[j]) else 0.0
                    val speed = cum.last() / (minutes / 60.0) * PI / 2 * sin(PI * k / minutes)
                    out += Pos(t0 + (m0 + k) * 60000L, path[j].first + (path[j + 1].first - path[j].first) * f,
                        path[j].second + (path[j + 1].second - path[j].second) * f, speed.roundToInt(),
                        bearing(path[j], path[j + 1]), if (k == 0) a[2].asString else null)
                }
            }
        }
        return out
    }

    private fun km(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val dLat = Math.toRadians(b.first - a.first); val dLng = Math.toRadians(b.second - a.second)
        val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(a.first)) * cos(Math.toRadians(b.first)) * sin(dLng / 2).pow(2)
        return 6371 * 2 * asin(sqrt(h))
    }

    private fun bearing(a: Pair<Double, Double>, b: Pair<Double, Double>): Int {
        val la = Math.toRadians(a.first); val lb = Math.toRadians(b.first); val dl = Math.toRadians(b.second - a.second)
        return ((Math.toDegrees(atan2(sin(dl) * cos(lb), cos(la) * sin(lb) - sin(la) * cos(lb) * cos(dl))) + 360) % 360).roundToInt()
    }

    private fun km(p: List<Pos>) = p.zipWithNext { a, b -> km(a.lat to a.lng, b.lat to b.lng) }.sum()
    private fun seen(d: JsonObject) = tracks[d.int("id")].orEmpty().filter { it.t <= now }
    private fun at(d: JsonObject, time: Long) = tracks[d.int("id")].orEmpty().lastOrNull { it.t <= time }
    private fun r(x: Double, n: Int = 6) = (x * 10.0.pow(n)).roundToLong() / 10.0.pow(n)

    private fun dur(ms: Long): String {
        val s = ms / 1000
        return listOf(s / 3600 to "h", s % 3600 / 60 to "min", s % 60 to "s").filter { it.first > 0 }
            .joinToString(" ") { "${it.first}${it.second}" }.ifEmpty { "0s" }
    }

    // ---- devices ----

    private fun deviceOut(d: JsonObject): JsonObject {
        val seen = seen(d)
        val p = seen.lastOrNull()
        val data = d.getAsJsonObject("device_data")?.deepCopy() ?: JsonObject()
        t("device_icons").find { it.int("id") == data.int("icon_id") }?.let { data.add("icon", it) }
        val moving = (p?.speed ?: 0) > 0
        return JsonObject().apply {
            addProperty("id", d.int("id")); addProperty("name", d.str("name"))
            addProperty("online", when { p == null || now - p.t > 3600000 -> "offline"; moving -> "online"; else -> "ack" })
            addProperty("lat", r(p?.lat ?: 0.0)); addProperty("lng", r(p?.lng ?: 0.0))
            addProperty("course", "${p?.course ?: 0}"); addProperty("speed", p?.speed ?: 0); addProperty("altitude", 0)
            addProperty("time", p?.let { dayTime.format(it.t) })
            addProperty("address", if (moving) "-" else seen.lastOrNull { it.address != null }?.address)
            val stopStart = seen.takeLastWhile { it.speed == 0 }.firstOrNull()
            addProperty("stop_duration", if (p == null || moving || stopStart == null) "0s" else dur(now - stopStart.t))
            addProperty("total_distance", r(km(seen), 2))
            add("sensors", d["sensors"] ?: JsonArray())
            add("device_data", data)
        }
    }

    fun deviceGroups(u: JsonObject): Any {
        val devices = own("devices", u)
        val groups = own("groups", u)
        fun groupOf(d: JsonObject) = d.getAsJsonObject("device_data")?.int("group_id") ?: 0
        return (groups.map { it.int("id") to it.str("title") } + (0 to "Ungrouped")).mapNotNull { (id, title) ->
            val items = devices.filter { groupOf(it) == id || (id == 0 && groups.none { g -> g.int("id") == groupOf(it) }) }
            if (items.isEmpty()) null else mapOf("id" to id, "title" to title, "items" to items.map(::deviceOut))
        }
    }

    fun formData(u: JsonObject) = mapOf(
        "device_groups" to listOf(mapOf("id" to 0, "title" to "Ungrouped")) + own("groups", u).map { mapOf("id" to it.int("id"), "title" to it.str("title")) },
        "timezones" to t("timezones"), "fuel_measurements" to t("fuel_measurements"), "device_icons" to t("device_icons"))

    /** Adds (id null) or edits a device from the device form. */
    fun saveDevice(u: JsonObject, id: Int?, body: JsonObject?): Any {
        val form = body ?: throw Fail(422, "Invalid data.")
        val name = form.str("name").orEmpty().ifBlank { throw Fail(422, "The name field is required.") }
        val imei = form.str("imei").orEmpty().ifBlank { throw Fail(422, "The imei field is required.") }
        if (t("devices").any { it.int("id") != id && it.getAsJsonObject("device_data")?.str("imei") == imei })
            throw Fail(422, "The imei has already been taken.")
        val d = if (id == null) JsonObject().also { add("devices", u, it) } else ownDevice(u, id)
        val data = d.getAsJsonObject("device_data") ?: JsonObject().also { d.add("device_data", it) }
        d.addProperty("name", name)
        form.entrySet().filter { it.key != "name" }.forEach { (k, v) -> data.add(k, v) }
        return ok(d.int("id"))
    }

    /** Changes the given fields of one device; numbers stay numbers. */
    fun updateDevice(u: JsonObject, form: Map<String, List<String>>): Any {
        val d = ownDevice(u, form["id"]?.firstOrNull()?.toIntOrNull())
        val data = d.getAsJsonObject("device_data") ?: JsonObject().also { d.add("device_data", it) }
        form.forEach { (k, values) ->
            val v = values.first()
            val old = data[k]
            when {
                k == "id" -> {}
                k == "name" -> d.addProperty("name", v)
                old is JsonPrimitive && old.isNumber -> v.toDoubleOrNull()?.let { data.add(k, JsonPrimitive(if (v.toIntOrNull() != null) v.toInt() else it)) }
                else -> data.addProperty(k, v)
            }
        }
        return ok(d.int("id"))
    }

    fun commands(u: JsonObject, id: Int?): JsonElement {
        val protocol = ownDevice(u, id).getAsJsonObject("device_data")?.getAsJsonObject("traccar")?.str("protocol")
        return seed.getAsJsonObject("commands")[protocol ?: ""] ?: JsonArray()
    }

    fun sendCommand(u: JsonObject, id: Int?, type: String?): Any {
        if (commands(u, id).asJsonArray.none { it.asJsonObject.str("type") == type }) throw Fail(422, "Command not supported by the device.")
        // A real server passes the command on to the device; this one only appends a record with
        // the device id, type and time to sent, which the tests read.
        sent += JsonObject().apply { addProperty("device_id", id); addProperty("type", type); addProperty("time", dayTime.format(now)) }
        return ok()
    }

    // ---- events, history ----

    private fun eventOut(e: JsonObject): JsonObject? {
        val d = t("devices").find { it.int("id") == e.int("device_id") } ?: return null
        val time = t0 + e.int("minute") * 60000L
        if (time > now) return null
        val p = at(d, time)
        return JsonObject().apply {
            addProperty("id", e.int("id")); addProperty("device_id", d.int("id")); addProperty("device_name", d.str("name"))
            addProperty("type", e.str("type")); addProperty("message", e.str("message")); addProperty("speed", p?.speed ?: 0)
            addProperty("lat", r(p?.lat ?: 0.0)); addProperty("lng", r(p?.lng ?: 0.0)); addProperty("time", dayTime.format(time))
        }
    }

    fun events(u: JsonObject, deviceId: Int?): List<JsonObject> {
        val ids = own("devices", u).map { it.int("id") }.filter { deviceId == null || it == deviceId }
        return t("events").filter { it.int("device_id") in ids }.sortedByDescending { it.int("minute") }.mapNotNull(::eventOut)
    }

    private fun itemX(p: Pos) = mapOf("lat" to r(p.lat), "lng" to r(p.lng), "time" to dayTime.format(p.t),
        "rawTime" to rawTime.format(p.t), "speed" to p.speed, "location" to p.address)

    private fun group(status: Int, pts: List<Pos>, extra: Map<String, Any?> = emptyMap()) =
        mapOf("status" to status, "items" to pts.map(::itemX)) + extra

    /** The device's route in the asked range: drive and stop groups between start and end points, and its events. */
    fun history(u: JsonObject, q: Map<String, List<String>>, base: String): Any {
        fun p(k: String) = q[k]?.firstOrNull() ?: throw Fail(422, "The $k field is required.")
        val d = ownDevice(u, p("device_id").toIntOrNull())
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        val (from, to) = runCatching { f.parse("${p("from_date")} ${p("from_time")}").time to f.parse("${p("to_date")} ${p("to_time")}").time + 59999 }
            .getOrElse { throw Fail(422, "Invalid date.") }
        val pts = seen(d).filter { it.t in from..to }
        val parts = ArrayList<Pair<Long, Map<String, Any?>>>()
        var move = 0L; var stop = 0L; var dist = 0.0; var top = 0
        var i = 0
        while (i < pts.size) {
            val moving = pts[i].speed > 0
            var j = i
            while (j < pts.size && (pts[j].speed > 0) == moving) j++
            // a drive runs from the last stop point before it to the first one after it
            val run = pts.subList(if (moving && i > 0) i - 1 else i, if (moving && j < pts.size) j + 1 else j)
            val ms = run.last().t - run.first().t
            val km = km(run)
            val max = run.maxOf { it.speed }
            if (moving) { move += ms; dist += km; top = max(top, max) } else stop += ms
            parts += run.first().t to group(if (moving) 1 else 2, run, mapOf("time" to dur(ms), "distance" to r(km, 2),
                "topSpeed" to max, "averageSpeed" to if (ms > 0) (km / (ms / 3600000.0)).roundToInt() else 0))
            i = j
        }
        t("events").filter { it.int("device_id") == d.int("id") && t0 + it.int("minute") * 60000L in from..minOf(to, now) }.forEach {
            val time = t0 + it.int("minute") * 60000L
            at(d, time)?.let { p -> parts += time to group(5, listOf(Pos(time, p.lat, p.lng, p.speed, p.course, p.address)), mapOf("time" to it.str("message"))) }
        }
        val items = if (pts.isEmpty()) parts.map { it.second }
            else listOf(group(3, pts.take(1))) + parts.sortedBy { it.first }.map { it.second } + group(4, pts.takeLast(1))
        val data = d.getAsJsonObject("device_data")
        val kmPerLitre = data?.str("fuel_quantity")?.toDoubleOrNull() ?: 0.0
        return mapOf(
            "device" to mapOf("name" to d.str("name"), "fuelPrice" to (data?.str("fuel_price") ?: "")),
            "items" to items, "moveDuration" to dur(move), "stopDuration" to dur(stop),
            "distanceSum" to "%.2f km".format(Locale.US, dist), "topSpeed" to "$top km/h",
            "fuelConsumption" to "%.2f l".format(Locale.US, if (kmPerLitre > 0) dist / kmPerLitre else 0.0),
            "images" to listOf("drive", "stop", "start", "end", "event").mapIndexed { k, s -> mapOf("id" to k + 1, "value" to "$base/assets/images/route_$s.png") })
    }

    // ---- alerts, geofences, custom events ----

    /** Stores a form as it came: "x[]" fields become number lists, numeric texts numbers. */
    private fun record(form: Map<String, List<String>>) = JsonObject().apply {
        form.forEach { (k, v) ->
            if (k.endsWith("[]")) add(k.removeSuffix("[]"), JsonArray().apply { v.mapNotNull { it.toIntOrNull() }.forEach { n -> add(n) } })
            else v.first().let { s -> s.toIntOrNull()?.let { n -> addProperty(k, n) } ?: addProperty(k, s) }
        }
    }

    fun addAlert(u: JsonObject, form: Map<String, List<String>>): Any {
        val rec = record(form)
        if (rec.str("name").isNullOrBlank() || rec.str("type").isNullOrBlank()) throw Fail(422, "The name and type fields are required.")
        rec.getAsJsonArray("devices")?.forEach { ownDevice(u, it.asInt) }
        return ok(add("alerts", u, rec))
    }

    fun addGeofence(u: JsonObject, form: Map<String, List<String>>): Any {
        if (form["name"]?.firstOrNull().isNullOrBlank()) throw Fail(422, "The name field is required.")
        return ok(add("geofences", u, record(form)))
    }

    fun customEvents(u: JsonObject, deviceIds: List<String>): Any {
        val protocols = own("devices", u).filter { "${it.int("id")}" in deviceIds }
            .map { it.getAsJsonObject("device_data")?.getAsJsonObject("traccar")?.str("protocol") }
        val items = own("custom_events", u).filter { it.str("protocol") in protocols }.map { mapOf("id" to it.int("id"), "value" to it.str("message")) }
        return mapOf("status" to 1, "1" to mapOf("items" to items))
    }

    fun addCustomEvent(u: JsonObject, form: Map<String, List<String>>): Any {
        val rec = record(form)
        if (rec.str("message").isNullOrBlank()) throw Fail(422, "The message field is required.")
        val id = add("custom_events", u, rec)
        return mapOf("status" to 1, "item" to mapOf("id" to id, "value" to rec.str("message")))
    }

    // ---- sharing, tasks ----

    fun shareLink(u: JsonObject, form: Map<String, List<String>>, base: String): Any {
        ownDevice(u, form["device_id"]?.firstOrNull()?.toIntOrNull())
        val rec = record(form).apply {
            addProperty("hash", UUID.randomUUID().toString().replace("-", ""))
            addProperty("created", now)
        }
        add("share_links", u, rec)
        return mapOf("status" to 1, "url" to "$base/sharing/${rec.str("hash")}")
    }

    /** What a share link shows: the device's last position while the link is active and not expired. */
    fun shared(hash: String): Any {
        val l = t("share_links").find { it.str("hash") == hash } ?: throw Fail(404, "Not found.")
        val ends = if (l.str("expiration_type") == "duration") l["created"].asLong + l.int("duration") * 60000L else Long.MAX_VALUE
        if (l.int("active") != 1 || now > ends) throw Fail(410, "The link has expired.")
        val d = deviceOut(t("devices").first { it.int("id") == l.int("device_id") })
        return mapOf("name" to l.str("name"), "device" to d, "expires_at" to if (ends == Long.MAX_VALUE) null else dayTime.format(ends))
    }

    fun saveTask(u: JsonObject, body: JsonObject?): Any {
        val task = body?.deepCopy() ?: throw Fail(422, "Invalid data.")
        if (task.str("title").isNullOrBlank()) throw Fail(422, "The title field is required.")
        ownDevice(u, task.int("device_id"))
        add("tasks", u, task)
        return task
    }
}
