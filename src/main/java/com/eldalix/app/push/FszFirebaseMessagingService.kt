package com.eldalix.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.eldalix.app.MainActivity
import com.eldalix.app.R
import com.eldalix.app.data.api.ApiClient
import com.eldalix.app.data.auth.TokenStore
import com.eldalix.app.data.device.DeviceIdStore
import com.eldalix.app.data.model.MobilePushSubscribeRequest
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Handles FCM token changes and incoming messages. Every message is posted on CHANNEL_ID, so
 * ensureNotificationChannel must have run first on Android 8 and later.
 */
class FszFirebaseMessagingService : FirebaseMessagingService() {

    // FCM calls both callbacks on its own background thread and stops the service once they
    // return, so the registration runs to its end here instead of in a scope the service outlives.
    override fun onNewToken(token: String) {
        runBlocking {
            // Any failure, whether from storage or the network, is swallowed here, so nothing
            // escapes the callback.
            runCatching {
                // Logged in means a token is stored; first() takes the store's current value.
                val loggedIn = TokenStore(applicationContext).tokenFlow.first() != null
                val deviceId = DeviceIdStore(applicationContext).get()
                ApiClient.service.subscribeMobilePush(MobilePushSubscribeRequest(token, deviceId = deviceId, loggedIn = loggedIn))
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Messages sent with a notification block carry it there; data-only messages use plain keys.
        val title = message.notification?.title ?: message.data["title"] ?: getString(R.string.app_name)
        val body = message.notification?.body ?: message.data["body"].orEmpty()
        // Request code 0 plus FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, which opens MainActivity.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // A fresh id per message, so a new message does not replace the previous one.
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(nextId.incrementAndGet(), notification)
    }

    companion object {
        const val CHANNEL_ID = "fsz_push"
        // Seeded from the clock so ids from an earlier process do not replace its notifications.
        private val nextId = AtomicInteger(System.currentTimeMillis().toInt())

        /** Creating an existing channel again changes nothing, so calling this on every start is safe. */
        fun ensureNotificationChannel(context: Context) {
            // Importance is fixed when the channel is first created; changing it here does not
            // affect a channel that already exists.
            val channel = NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_HIGH)
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
    }
}
