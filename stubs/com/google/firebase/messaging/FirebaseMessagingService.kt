// Stands in for Firebase Cloud Messaging's service and message (com.google.firebase:firebase-messaging, see
// FirebaseMessaging.kt): a Service that turns the intent it is started with into onNewToken or onMessageReceived.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

/**
 * Turns its start intent into onNewToken or onMessageReceived, then stops itself; unlike the
 * library's service, it declares no onDeletedMessages or onMessageSent callbacks, and its
 * Notification keeps only title, body and channel id.
 */
open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            FirebaseMessaging.ACTION_NEW_TOKEN -> intent.getStringExtra(FirebaseMessaging.EXTRA_TOKEN)?.let { onNewToken(it) }
            FirebaseMessaging.ACTION_MESSAGE -> onMessageReceived(RemoteMessage.fromExtras(intent.extras ?: Bundle()))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }
}

class RemoteMessage(val data: Map<String, String>, val notification: Notification?, val messageId: String?) {
    class Notification(val title: String?, val body: String?, val channelId: String?)

    /** The extras Play services would start the service with: data keys as they are, the rest under prefixes. */
    internal fun toExtras() = Bundle().apply {
        data.forEach { (key, value) -> putString(key, value) }
        messageId?.let { putString(MESSAGE_ID, it) }
        notification?.let {
            putString(TITLE, it.title)
            putString(BODY, it.body)
            putString(CHANNEL_ID, it.channelId)
        }
    }

    internal companion object {
        private const val MESSAGE_ID = "google.message_id"
        private const val TITLE = "gcm.notification.title"
        private const val BODY = "gcm.notification.body"
        private const val CHANNEL_ID = "gcm.notification.android_channel_id"

        fun fromExtras(extras: Bundle): RemoteMessage {
            val keys = extras.keySet()
            val notification = if (keys.any { it.startsWith("gcm.notification.") }) {
                Notification(extras.getString(TITLE), extras.getString(BODY), extras.getString(CHANNEL_ID))
            } else {
                null
            }
            val data = keys.filter { !it.startsWith("google.") && !it.startsWith("gcm.") }
                .mapNotNull { key -> extras.getString(key)?.let { key to it } }.toMap()
            return RemoteMessage(data, notification, extras.getString(MESSAGE_ID))
        }
    }
}
