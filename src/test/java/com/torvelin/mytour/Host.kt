package com.torvelin.mytour

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.android.volley.toolbox.HurlStack
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.torvelin.mytour.services.MyFirebaseMessagingService
import com.torvelin.mytour.services.RequestQueueSingleton
import com.torvelin.mytour.utils.NetworkState
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.UnknownHostException
import java.net.URL
import java.time.Duration

// The host's part of a phone that Robolectric does not play; see PROJECT.md, "The host".

/**
 * A new process of the app: its static state starts anew, and the default FirebaseApp is
 * initialised, as FirebaseInitProvider does on a phone.
 */
class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        fun static(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
        static(NetworkState::class.java, "instance").set(null, null)
        static(RequestQueueSingleton::class.java, "INSTANCE").set(null, null)
        (static(FileProvider::class.java, "sCache").get(null) as MutableMap<*, *>).clear()
        MyFirebaseMessagingService.NOTIFICATION_ID = 1
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(this)
    }
}

/**
 * Points the app's https://app.example requests at the setting `server`; without it the host has
 * no network, as a phone offline.
 */
@Implements(HurlStack::class)
class ShadowHurlStack {
    @Implementation
    protected fun createConnection(url: URL): HttpURLConnection {
        val server = System.getProperty("server") ?: throw UnknownHostException(url.host)
        return URL(url.toString().replaceFirst("https://app.example", server)).openConnection() as HttpURLConnection
    }
}

/** Google Play services' token fetch: hands in `token` (the setting `fcmToken`), else fails. */
@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {
    companion object {
        var token: String? = System.getProperty("fcmToken")

        @Resetter
        @JvmStatic
        fun reset() {
            token = System.getProperty("fcmToken")
        }
    }

    @Implementation
    fun getToken(): Task<String> =
        token?.let { Tasks.forResult(it) } ?: Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))
}

/** The WebView of Robolectric, keeping every URL it was asked to load. */
@Implements(WebView::class)
class ShadowRecordingWebView : ShadowWebView() {
    val loaded = mutableListOf<String>()

    @Implementation
    override fun loadUrl(url: String) {
        loaded.add(url)
        super.loadUrl(url)
    }
}

fun WebView.loaded() = (shadowOf(this) as ShadowRecordingWebView).loaded

/** Runs the main looper until [done], letting Volley's thread answer in between. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done() || System.currentTimeMillis() > end) return
        Thread.sleep(20)
    }
}

fun freePort() = ServerSocket(0).use { it.localPort }

/** Starts stubs/AppVersionServer.java on [port], the backend stand-in answering for [latest]. */
fun startBackend(port: Int, latest: String): Process {
    val java = File(System.getProperty("java.home"), "bin/java").path
    val process = ProcessBuilder(java, "stubs/AppVersionServer.java", "$port", latest)
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(File("target/backend.log"))).start()
    val end = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < end) {
        try {
            Socket("127.0.0.1", port).close()
            return process
        } catch (e: IOException) {
            Thread.sleep(100)
        }
    }
    process.destroy()
    throw IOException("backend stand-in did not start")
}

/**
 * Starts the app as Android would for [intent] (the launcher's when null): the activity the
 * manifest resolves it to, then, a second later, the activity that one starts, until the version
 * check has answered (the site loads or another activity is started).
 */
fun start(intent: Intent? = null): Triple<SplashScreenActivity, Intent, MainActivity> {
    val context = RuntimeEnvironment.getApplication()
    val launch = intent ?: context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    launch.component = launch.resolveActivity(context.packageManager)
    val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, launch).setup().get()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    val next = shadowOf(splash).nextStartedActivity
    val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    idleUntil { main.webView().loaded().isNotEmpty() || shadowOf(main).peekNextStartedActivity()?.component != null }
    return Triple(splash, next, main)
}

fun MainActivity.webView(): WebView = findViewById(R.id.webView)!!

/** A request as Chromium reports it with a load error; the error itself is not read. */
fun failedRequest(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = false
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = mapOf<String, String>()
}
