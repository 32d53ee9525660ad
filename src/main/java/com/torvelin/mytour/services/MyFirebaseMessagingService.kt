/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification whose tap opens
 * SplashScreenActivity with the message's etPushObject data entry. onMessageReceived passes the
 * message to showNotification. That method drops messages with no title or body, makes sure the
 * channel exists and builds the notification with a content intent from getContentIntent. It then
 * posts the notification under the shared counter NOTIFICATION_ID and wakes the screen with a
 * timed wake lock. New push tokens are only logged.
 */
package com.torvelin.mytour.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.torvelin.mytour.R
import com.torvelin.mytour.SplashScreenActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        /**
         * Each posted notification takes the current value as its id and then increments it, so
         * notifications do not replace each other; the count starts again at 1 in a new process.
         */
        var NOTIFICATION_ID = 1
    }

    private val TAG = this.javaClass.simpleName

    override fun onNewToken(pushToken: String) {
        super.onNewToken(pushToken)
        Log.i(TAG, "FCM New_Token: $pushToken")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        showNotification(remoteMessage)
    }

    private fun showNotification(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        // A missing notification payload or a blank title becomes an empty string, so data-only
        // messages end up with both fields empty.
        val title: String = remoteMessage.notification?.title.orEmpty().ifBlank { "" }
        val message: String = remoteMessage.notification?.body.orEmpty().ifBlank { "" }

        // Data-only messages, and messages whose title and body are both blank, show nothing.
        if (title.isEmpty() && message.isEmpty()) return

        Log.d(TAG, "FCM Message_ID: ${remoteMessage.messageId}")
        Log.d(TAG, "FCM Title: $title")
        Log.d(TAG, "FCM Message: $message")

        val notificationManager: NotificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from API 26; re-creating an existing channel id on every message
        // does not add a duplicate.
        if (SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel =
                NotificationChannel(
                    "channel_01",
                    "general",
                    NotificationManager.IMPORTANCE_HIGH
                )
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // The channel id must match the one created above or the notification is not shown on API
        // 26 and later.
        val notificationBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder(this, "channel_01")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setChannelId("channel_01")
                .setContentIntent(getContentIntent(data))

        notificationBuilder.apply {
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            setVibrate(longArrayOf(50, 100, 150, 200, 250))
            setLights(Color.BLUE, 3000, 3000)
        }

        // Uses the id and then increments it; getContentIntent already ran while the builder was
        // made, so its request code equals this id.
        notificationManager.notify(NOTIFICATION_ID++, notificationBuilder.build())

        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock: PowerManager.WakeLock = pm.newWakeLock(
            PowerManager.ACQUIRE_CAUSES_WAKEUP or 0x80, "OneContact:WakeLock"
        )
        // The timeout releases the wake lock after 15 seconds.
        wakeLock.acquire(15000)
    }

    private fun getContentIntent(data: Map<String, String>): PendingIntent {
        val intent: Intent = getIntent(activityClass = SplashScreenActivity::class.java)
        intent.putExtra("etPushObject", data["etPushObject"])
        // From API 31 a PendingIntent must declare mutability. The notification's id as request
        // code gives each notification its own PendingIntent, so a tap opens that message's data.
        val flag: Int =
            if (SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
        return PendingIntent.getActivity(this, NOTIFICATION_ID, intent, flag)
    }

    /**
     * If SplashScreenActivity is already on top, it receives the intent instead of a new copy
     * starting, and activities above it are cleared.
     */
    private fun <T> getIntent(activityClass: Class<T>): Intent {
        return Intent(this, activityClass).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

    }


}
