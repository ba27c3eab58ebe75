/*
 * Hosts the app's Compose UI and turns notification launch intents into in-app navigation. On
 * creation it initializes Firebase if no app exists yet, then sets up notification channels, FCM
 * token registration, Facebook login and diagnostics before building the content, whose light or
 * dark styling follows ThemeViewModel. Intents from first creation and from onNewIntent both go
 * through handleNotificationIntent, which picks a route, logs a diagnostic when opened from the
 * tray, and publishes the route through GacNotificationManager.
 */
package com.example

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.FacebookLoginHelper
import com.example.diagnostics.AuthPushDiagnostics
import com.example.notifications.GacNotificationManager
import com.example.ui.GacAppScaffold
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.viewmodel.ThemeViewModel
import com.google.firebase.FirebaseApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Any exception from Firebase setup is swallowed so the activity still starts, and the
        // getApps check keeps a second default app from being initialized.
        runCatching {
            if (FirebaseApp.getApps(applicationContext).isEmpty()) {
                FirebaseApp.initializeApp(applicationContext)
            }
        }
        GacNotificationManager.ensureNotificationChannels(this)
        GacNotificationManager.fetchAndRegisterFcmToken(applicationContext)
        FacebookLoginHelper.initializeIfConfigured(applicationContext)
        AuthPushDiagnostics.refreshSnapshot(applicationContext)
        // A recreated activity keeps its launch intent, which was handled when it was first created.
        if (savedInstanceState == null) handleNotificationIntent(intent)

        setContent {
            val themeViewModel: ThemeViewModel = viewModel()
            val themeMode by themeViewModel.themeMode.collectAsStateWithLifecycle()
            val systemInDarkTheme = isSystemInDarkTheme()
            val darkTheme = themeMode.isDarkTheme(systemInDarkTheme)

            // Update system bar colors when theme changes
            DisposableEffect(darkTheme) {
                enableEdgeToEdge(
                    statusBarStyle = if (darkTheme) {
                        SystemBarStyle.dark(Color.TRANSPARENT)
                    } else {
                        SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                    },
                    navigationBarStyle = if (darkTheme) {
                        SystemBarStyle.dark(Color.TRANSPARENT)
                    } else {
                        SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                    }
                )
                // There is nothing to undo here, because the next change of darkTheme reapplies
                // both bar styles.
                onDispose {}
            }

            MyApplicationTheme(
                themeMode = themeMode,
                systemInDarkTheme = darkTheme
            ) {
                GacAppScaffold(
                    themeMode = themeMode,
                    onSelectThemeMode = themeViewModel::setThemeMode
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent return this newest notification
        // rather than the launch one.
        setIntent(intent)
        handleNotificationIntent(intent)
    }

    private fun handleNotificationIntent(intent: Intent?) {
        if (intent == null) return
        // The manager's own extra key is checked before a plain "route" extra.
        val explicitRoute = intent.getStringExtra(GacNotificationManager.EXTRA_NOTIFICATION_ROUTE)
            ?: intent.getStringExtra("route")
        // An explicit route wins; order notifications otherwise open the orders screen
        val route = explicitRoute?.trim()?.takeIf { it.isNotEmpty() }
            ?: if (!intent.getStringExtra("orderId").isNullOrBlank() ||
                intent.getStringExtra("type").equals("order_status", ignoreCase = true)
            ) {
                "orders"
            } else {
                null
            }
        // A non-blank message id, notification id or manager route extra counts as a tray open,
        // while a route sent only as "route" does not.
        val openedFromTray = intent.getStringExtra("google.message_id").isNullOrBlank().not() ||
            intent.getStringExtra("notificationId").isNullOrBlank().not() ||
            intent.getStringExtra(GacNotificationManager.EXTRA_NOTIFICATION_ROUTE).isNullOrBlank().not()
        if (openedFromTray) {
            // The channel name falls back from channelId to channel_id to the order-updates
            // channel, and a missing route is logged as "home".
            AuthPushDiagnostics.recordPushReceived(
                context = applicationContext,
                channelName = (intent.getStringExtra("channelId")
                    ?: intent.getStringExtra("channel_id")
                    ?: GacNotificationManager.CHANNEL_ORDER_UPDATES) + " (opened from tray)",
                route = route ?: "home",
                hasPermission = GacNotificationManager.hasNotificationPermission(applicationContext)
            )
        }
        // With a null or blank route nothing is published, so the current screen stays.
        if (!route.isNullOrBlank()) {
            GacNotificationManager.publishNavigationRoute(route)
        }
    }
}
