/*
 * Runs the version check against the AppVersionServer stub on a free local port, reached through
 * ShadowHurlStack's server setting. A current version loads the site, an outdated one starts the
 * update screen instead, and no backend at all also loads the site.
 */
package com.torvelin.mytour

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.widget.Button
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VersionCheckTest {
    @After
    fun tearDown() {
        // Cleared so that later tests in this JVM have no network again.
        System.clearProperty("server")
    }

    @Test
    fun currentLoadsSiteOutdatedOpensUpdateScreenNoAnswerLoadsSite() {
        // Granted, so that the only activity MainActivity can start is the update screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Latest 1.0 passes and 1.1 fails, so the app's version is at least 1.0 and below 1.1;
        // null starts no backend, so the request fails.
        for ((latest, outdated) in listOf("1.0" to false, "1.1" to true, null to false)) {
            val port = freePort()
            System.setProperty("server", "http://127.0.0.1:$port")
            val backend = latest?.let { startBackend(port, it) }
            try {
                val main = start().third
                val next = shadowOf(main).nextStartedActivity
                if (!outdated) {
                    assertEquals(listOf("https://app.example/routing"), main.webView().loaded())
                    assertNull(next)
                    continue
                }
                // When the version is outdated the site is never loaded.
                assertEquals(listOf<String>(), main.webView().loaded())
                val update = Robolectric.buildActivity(UpdateScreenActivity::class.java, next).setup().get()
                update.findViewById<Button>(R.id.btnUpdate)!!.performClick()
                val store = shadowOf(update).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, store.action)
                // The store link carries this package name.
                assertEquals(Uri.parse("market://details?id=com.torvelin.mytour"), store.data)
            } finally {
                backend?.destroy()
            }
        }
    }
}
