/*
 * Checks push messages end to end. The manifest routes messaging events to
 * MyFirebaseMessagingService, which posts a notification only for messages with a notification
 * part and puts the push object into the tap intent, and start() then follows that intent through
 * the splash screen to the page. The notification permission request is also checked, as is
 * whether the FCM token from ShadowFirebaseMessaging reaches the page only when the fetch
 * succeeds.
 */
package com.torvelin.mytour

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.torvelin.mytour.services.MyFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val site = "https://app.example/routing"

    /** A message as FCM hands it to the app; "gcm.n.e" = "1" marks a notification part. */
    private fun message(vararg pairs: Pair<String, String>) =
        RemoteMessage(Bundle().apply { pairs.forEach { (key, value) -> putString(key, value) } })

    @Test
    fun messagePostsNotificationWhoseTapBringsPushObjectToPage() {
        val registered = app.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0
        ).single().serviceInfo.name
        assertEquals(MyFirebaseMessagingService::class.java.name, registered)
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // A data-only message has no gcm.n.e marker and posts nothing, which is why three messages
        // give two notifications.
        service.onMessageReceived(message("etPushObject" to "{\"id\":3}"))
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Tour", "gcm.n.body" to "Starts at 9", "etPushObject" to "{\"id\":4}"))
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.body" to "Second", "etPushObject" to "{\"id\":5}"))
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertEquals(2, notifications.size())
        // HostApplication resets NOTIFICATION_ID to 1 for each run, so the first notification
        // posted has id 1.
        val first = notifications.getNotification(1)
        assertEquals("channel_01", first.channelId)
        assertEquals("Tour", first.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Starts at 9", first.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.mipmap.ic_launcher, first.smallIcon.resId)

        // The older notification is tapped: its own push object reaches the page.
        val tapped = shadowOf(first.contentIntent).savedIntent
        val (_, handedOn, main) = start(tapped)
        val client = shadowOf(main.webView()).webViewClient
        client.onPageStarted(main.webView(), site, null)
        // The first notification's object, id 4, is written, not the later id 5.
        assertEquals("javascript:window.localStorage.setItem('etPushObject', \"{\\\"id\\\":4}\")", main.webView().loaded().last())

        // A tap while MainActivity is open: the one instance gets the new extras.
        val info = app.packageManager.getActivityInfo(ComponentName(app, MainActivity::class.java), 0)
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode)
        val open = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        idleUntil { open.get().webView().loaded().isNotEmpty() }
        // newIntent hands the extras to the open single-top instance instead of creating a new
        // activity.
        open.newIntent(handedOn.putExtra("etPushObject", "{\"id\":6}"))
        val webView = open.get().webView()
        // Two site loads: one from creation and one from the new intent.
        assertEquals(listOf(site, site), webView.loaded())
        shadowOf(webView).webViewClient.onPageStarted(webView, site, null)
        assertTrue(webView.loaded().last().contains("{\\\"id\\\":6}"))
    }

    @Test
    fun mainActivityAsksForNotificationPermissionOnlyWhenNotGranted() {
        val asked = shadowOf(start().third).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Once the permission is granted, a fresh start requests nothing.
        assertNull(shadowOf(start().third).lastRequestedPermission)
    }

    @Test
    fun pushTokenReachesPageOnFinishFailedFetchIsOnlyLogged() {
        for (token in listOf(null, "tok9")) {
            // Set before start(); null makes the fetch fail with SERVICE_NOT_AVAILABLE.
            ShadowFirebaseMessaging.token = token
            val main = start().third
            val webView = main.webView()
            shadowOf(webView).webViewClient.onPageFinished(webView, site)
            if (token == null) {
                assertEquals(listOf(site), webView.loaded())
                assertTrue(ShadowLog.getLogsForTag("MainActivity").any { it.msg == "FCM getInstanceId failed" })
            } else {
                // On success the finish calls fcmTokenCallBack first and then stores the token in
                // localStorage; on failure only the log line is left.
                assertEquals(listOf(site, "javascript:fcmTokenCallBack('tok9')", "javascript:window.localStorage.setItem('fcmToken', 'tok9')"), webView.loaded())
            }
        }
    }
}
