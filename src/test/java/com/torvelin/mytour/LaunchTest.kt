/*
 * Checks the start path: the launcher shows the splash screen, which finishes after handing on to
 * MainActivity with JavaScript enabled, and a login link's token and push object are passed on,
 * with the token turned into the routing URL.
 */
package com.torvelin.mytour

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherShowsSplashThenMainActivity() {
        val (splash, handedOn, main) = start()
        val splashLayout = splash.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // The splash layout's second child holds the title text.
        assertEquals("MyTour", (splashLayout.getChildAt(1) as TextView).text)
        assertTrue(splash.isFinishing)
        assertEquals(MainActivity::class.java.name, handedOn.component?.className)
        assertTrue(main.webView().settings.javaScriptEnabled)
    }

    @Test
    fun loginLinkHandsTokenAndPushObjectToMainActivity() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/mfa/abc123/"))
            .addCategory(Intent.CATEGORY_BROWSABLE).putExtra("etPushObject", "{\"id\":7}")
        val (_, handedOn, main) = start(link)
        // From the path /mfa/abc123/ the segment after mfa becomes userToken and the page loads
        // routing with mfa_code set to it; the push object extra is carried along unchanged.
        assertEquals("abc123", handedOn.getStringExtra("userToken"))
        assertEquals("{\"id\":7}", handedOn.getStringExtra("etPushObject"))
        assertEquals(listOf("https://app.example/routing?mfa_code=abc123"), main.webView().loaded())
    }
}
