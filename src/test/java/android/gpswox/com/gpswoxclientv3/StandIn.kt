package android.gpswox.com.gpswoxclientv3

import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import android.os.Looper
import net.alexandroid.shpref.ShPref
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import trackingserver.TrackingServer
import java.time.Duration
import java.util.Date

/** Starts the tracking-server stand-in in-process and points the app (and the JVM's HTTP and HTTPS proxies) at it. */
object StandIn {
    var port = 0

    fun start(): Int {
        port = TrackingServer.start()
        for (scheme in listOf("http", "https")) {
            System.setProperty("$scheme.proxyHost", "127.0.0.1")
            System.setProperty("$scheme.proxyPort", port.toString())
        }
        // the demo server is an https address: the app trusts the stand-in's certificate
        System.setProperty("javax.net.ssl.trustStore", TrackingServer.tlsStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "standin")
        return port
    }

    fun stop() = TrackingServer.stop()

    /** Signs the app in as [email] without the sign-in screen, as LoginActivity leaves it. */
    fun signIn(email: String = "demo@tracking.example", password: String = "DEMO_PASSWORD") {
        ShPref.put("base_app_url", "http://127.0.0.1:$port/api/")
        NetworkingManager.createRetrofit()
        val response = NetworkingManager().loginUser(email, password).execute().body()!!
        ShPref.put("user_hash_key_api", response.user_api_hash)
        NetworkingManager.createRetrofit()
    }
}

/**
 * Frames only when a test moves the clock: the sign-in screen's car animation restarts itself forever,
 * and Robolectric's default choreographer would run it without end while idling.
 */
fun pauseFrames() = ShadowChoreographer.setPaused(true)

/** Runs the main looper until [done] holds, letting background calls and their callbacks finish. */
fun waitFor(timeoutMs: Long = 10000, done: () -> Boolean) {
    // Date() reads the wall clock; Robolectric fakes System.nanoTime() in the code it loads
    val end = Date().time + timeoutMs
    while (Date().time < end) {
        // One frame a turn: a pending layout's sync barrier holds back posted messages until a frame runs
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not reached in $timeoutMs ms")
}

fun lastToast(): String? = ShadowToast.getTextOfLatestToast()
