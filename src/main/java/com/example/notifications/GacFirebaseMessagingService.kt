/*
 * Turns incoming push messages into on-screen alerts: it picks a title, body, route and channel
 * from the message's notification block or its data map. Diagnostics are recorded for every
 * message before the empty-content check, so pushes with no text are still counted. Token
 * refreshes and channel setup are passed to GacNotificationManager.
 */
package com.example.notifications

import com.example.diagnostics.AuthPushDiagnostics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class GacFirebaseMessagingService : FirebaseMessagingService() {

    override fun onCreate() {
        super.onCreate()
        // Channels are ensured when the service starts, ahead of any notification it posts.
        GacNotificationManager.ensureNotificationChannels(applicationContext)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The cached token is read before the refresh call so both the old and new token reach it.
        val previous = GacNotificationManager.getCachedToken(applicationContext)
        GacNotificationManager.onTokenRefreshed(applicationContext, token, previous)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val data = remoteMessage.data
        val rawTitle = remoteMessage.notification?.title ?: data["title"]
        val rawBody = remoteMessage.notification?.body ?: data["body"] ?: data["message"]
        val title = rawTitle?.trim()?.takeIf { it.isNotEmpty() } ?: "GAC Meatbite"
        val body = rawBody?.trim().orEmpty()
        // Without an explicit route, order-related pushes open the orders screen
        val route = data["route"]?.trim()?.takeIf { it.isNotEmpty() }
            ?: if (!data["orderId"].isNullOrBlank() || data["type"] == "order_status") "orders" else "home"
        val channelId = GacNotificationManager.resolveChannelId(data, remoteMessage.notification?.channelId)

        AuthPushDiagnostics.recordPushReceived(
            applicationContext,
            channelId,
            route,
            GacNotificationManager.hasNotificationPermission(applicationContext)
        )

        // The check uses rawTitle because title always falls back to a default and is never blank.
        if (body.isBlank() && rawTitle.isNullOrBlank()) return

        // A message with title "Sale" and an empty body shows "Sale" as its body.
        val finalBody = if (body.isNotBlank()) body else title
        val notificationTag = GacNotificationManager.computeNotificationTag(data, remoteMessage.messageId)
        val notificationId = GacNotificationManager.computeNotificationId(data, remoteMessage.messageId, title, finalBody)
        // The in-app alert is published before the system notification is posted.
        GacNotificationManager.publishForegroundAlert(title, finalBody, route)
        GacNotificationManager.showNotification(applicationContext, title, finalBody, route, channelId, notificationId, notificationTag)
    }
}
