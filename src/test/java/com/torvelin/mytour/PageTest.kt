/*
 * Plays Chromium's page callbacks against MainActivity's WebViewClient to check what the app
 * writes into the page, how the offline overlay follows network state and load errors, and how
 * back presses walk history. Each test starts on the site and clears the recorded loads first, so
 * only loads caused by the callbacks remain.
 */
package com.torvelin.mytour

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import com.torvelin.mytour.utils.NetworkState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class PageTest {
    private val site = "https://app.example/routing"

    /**
     * Clearing drops the site URL that start() loaded, leaving loaded() to the callbacks below.
     */
    private fun startOnSite(intent: Intent? = null) = start(intent).third.also { it.webView().loaded().clear() }

    @Test
    fun pageGetsMobileFlagAndPushObjectOnce() {
        val push = Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity::class.java)
            .putExtra("etPushObject", "{\"id\":7}")
        val main = startOnSite(push)
        val webView = main.webView()
        val client = shadowOf(webView).webViewClient
        val mobile = "javascript:window.localStorage.setItem('mobile', 'Android')"
        val pushed = "javascript:window.localStorage.setItem('etPushObject', \"{\\\"id\\\":7}\")"
        client.onPageStarted(webView, site, null)
        client.onPageCommitVisible(webView, site)
        client.onPageStarted(webView, site, null)
        // Each page start writes the mobile flag, while the push object is written once, at the
        // first commit, and not again after the second start.
        assertEquals(listOf(mobile, pushed, mobile), webView.loaded())

        // Committed before any page start: the commit writes the push object.
        val early = startOnSite(push).webView()
        shadowOf(early).webViewClient.onPageCommitVisible(early, site)
        // Without a prior page start the commit writes only the push object, with no mobile flag.
        assertEquals(listOf(pushed), early.loaded())
    }

    @Test
    fun offlineErrorShowsOverlayReloadRetriesOnlineCommitHidesIt() {
        val main = startOnSite()
        val webView = main.webView()
        val client = shadowOf(webView).webViewClient
        val overlay = main.findViewById<View>(R.id.rlConnection)!!
        val progress = main.findViewById<View>(R.id.connectionPb)!!
        val reload = main.findViewById<Button>(R.id.btnReload)!!
        // NetworkState reports offline at the start, so the error below shows the overlay with
        // reload enabled and no progress.
        assertFalse(NetworkState.isNetworkConnected())

        client.onReceivedError(webView, failedRequest(site), null)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(View.GONE, progress.visibility)
        assertTrue(reload.isEnabled)

        reload.performClick()
        assertEquals(View.VISIBLE, progress.visibility)
        assertFalse(reload.isEnabled)
        // Reload calls WebView.reload once and shows progress with the button disabled.
        assertEquals(1, shadowOf(webView).reloadInvocations)

        val connectivity = main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        // Once a network is available, an error keeps the overlay in its loading state instead of
        // re-enabling reload, and the commit then hides the overlay.
        client.onReceivedError(webView, failedRequest(site), null)
        assertEquals(View.VISIBLE, progress.visibility)
        assertFalse(reload.isEnabled)
        client.onPageCommitVisible(webView, site)
        assertEquals(View.GONE, overlay.visibility)

        // That network is lost, then another one too: still offline.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)); it.onLost(ShadowNetwork.newInstance(2)) }
        // After network 1 and network 2, which was never announced, are both lost, the app counts
        // as offline again and an error shows the overlay.
        client.onReceivedError(webView, failedRequest(site), null)
        assertEquals(View.VISIBLE, overlay.visibility)
    }

    @Test
    fun backWalksWebViewHistoryThenClosesMainActivity() {
        val main = startOnSite()
        val webView = shadowOf(main.webView())
        webView.setCanGoBack(true)
        // With history, back goes back in the WebView and keeps the activity; without history,
        // back finishes it.
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(main.isFinishing)
        webView.setCanGoBack(false)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
