package com.torvelin.mytour

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * The start: runs the app on Robolectric as a user starts it, with the launcher, a login link
 * (-Dlink=...) or a tapped notification's push object (-Dpush=...), and prints what the user would
 * see. It plays the host's part (Chromium's page callbacks) and asserts nothing. Not a test: run it
 * with `mvn -B -q test -Dtest=AppRun`, as README says.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val context = RuntimeEnvironment.getApplication()
        val link = System.getProperty("link")
        val push = System.getProperty("push")
        val intent = when {
            !link.isNullOrEmpty() -> Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
            !push.isNullOrEmpty() -> Intent(context, SplashScreenActivity::class.java).putExtra("etPushObject", push)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            else -> null
        }
        println("== starting with ${intent ?: "the launcher"}")
        val (_, _, main) = start(intent)
        val webView = main.webView()
        val next = shadowOf(main).nextStartedActivity
        if (next?.component?.className == UpdateScreenActivity::class.java.name) {
            val update = Robolectric.buildActivity(UpdateScreenActivity::class.java, next).setup().get()
            println("== showing UpdateScreenActivity: " + update.findViewById<TextView>(R.id.updateMessage)?.text)
        } else {
            println("== showing MainActivity; Chromium loads the page")
            val client = shadowOf(webView).webViewClient
            webView.loaded().firstOrNull { it.startsWith("https://") }?.let { url ->
                client.onPageStarted(webView, url, null)
                client.onPageCommitVisible(webView, url)
                client.onPageFinished(webView, url)
            }
        }
        webView.loaded().forEach { println("== WebView asked to load: $it") }
        ShadowToast.getLatestToast()?.let { println("== toast: " + ShadowToast.getTextOfLatestToast()) }
    }
}
