// Stands in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging; a token and a push need Google
// Play services and Google's servers, which are not here): one token per installation, kept in the app's
// storage, and delivery of a message to that token by starting the app's messaging service, as Play services
// does on a device.
package com.google.firebase.messaging

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {
    /** This installation's token; the first call makes it, stores it and tells the messaging service (onNewToken). */
    val token: Task<String>
        get() = Tasks.forResult(installationToken(context, create = true))

    companion object {
        private const val PREFS = "com.google.firebase.messaging.stub"
        private const val KEY_TOKEN = "token"
        internal const val ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT"
        internal const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
        internal const val EXTRA_TOKEN = "token"

        @JvmStatic
        fun getInstance() = FirebaseMessaging(FirebaseApp.getInstance().applicationContext)

        /**
         * A sender's delivery: when [token] is this installation's token, starts the app's messaging service with
         * [message] in the intent's extras and gives true; an unknown token gives false (not registered here).
         */
        fun deliver(context: Context, token: String, message: RemoteMessage): Boolean {
            if (token != installationToken(context, create = false)) return false
            startService(context, Intent(ACTION_MESSAGE).putExtras(message.toExtras()))
            return true
        }

        @Synchronized
        private fun installationToken(context: Context, create: Boolean): String? {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            prefs.getString(KEY_TOKEN, null)?.let { return it }
            if (!create) return null
            val token = "stub-fcm:" + UUID.randomUUID().toString().replace("-", "")
            prefs.edit().putString(KEY_TOKEN, token).commit()
            startService(context, Intent(ACTION_NEW_TOKEN).putExtra(EXTRA_TOKEN, token))
            return token
        }

        /** Starts the app's service that handles MESSAGING_EVENT (the one its manifest declares). */
        private fun startService(context: Context, intent: Intent) {
            intent.setPackage(context.packageName)
            context.packageManager.queryIntentServices(Intent(ACTION_MESSAGE).setPackage(context.packageName), 0)
                .firstOrNull()?.serviceInfo?.let { intent.setClassName(it.packageName, it.name) }
            context.startService(intent)
        }
    }
}
