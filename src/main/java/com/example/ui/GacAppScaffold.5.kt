package com.example.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.notifications.GacNotificationManager
import com.example.notifications.IncomingPushNotification
import com.example.ui.theme.GacExtendedColors

// Foreground push banner, shown while an IncomingPushNotification is present. Tapping it
// navigates to the screen resolved by resolveScreenForPushRoute() and dismisses the alert.
@Composable
private fun AnimatedVisibilityScope.foregroundAlertBanner(
    foregroundAlert: State<IncomingPushNotification?>,
    colors: GacExtendedColors,
    currentScreen: MutableState<GacNavScreen>
) {
    // Reading the state here makes the banner recompose whenever the alert changes. The local copy
    // lets the smart cast hold and gives the click lambda a fixed alert rather than a fresh state
    // read.
    val alert = foregroundAlert.value
    if (alert != null) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, colors.accent, RoundedCornerShape(16.dp))
                .clickable {
                    // Navigate to the screen this alert targets, then dismiss the banner.
                    currentScreen.value = resolveScreenForPushRoute(alert.route)
                    // The route was already read from the captured alert above, so navigation does
                    // not depend on what dismissal does to the state.
                    GacNotificationManager.dismissForegroundAlert()
                }
                .testTag("foreground_push_banner"),
            shape = RoundedCornerShape(16.dp),
            color = colors.surface,
            tonalElevation = 8.dp,
            shadowElevation = if (colors.isDark) 0.dp else 6.dp
        ) {
            Row(
                modifier = Modifier.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    imageVector = Icons.Default.NotificationsActive,
                    contentDescription = "Push Notification",
                    modifier = Modifier.size(22.dp),
                    tint = colors.accentText
                )
                Spacer(Modifier.width(12.dp))
                // Weight 1f gives the text all width left after the icon and close button, so long
                // text cannot push the button out of the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = alert.title,
                        color = colors.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = alert.body,
                        color = colors.textBody,
                        fontSize = 12.sp
                    )
                }
                // This button handles its own tap, so closing the banner dismisses it without
                // triggering the Surface's navigation click. Its 48dp size keeps a full touch
                // target around the 18dp icon.
                IconButton(onClick = {
                    GacNotificationManager.dismissForegroundAlert()
                }, modifier = Modifier.size(48.dp)) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Dismiss",
                        modifier = Modifier.size(18.dp),
                        tint = colors.textMuted
                    )
                }
            }
        }
    }
}
