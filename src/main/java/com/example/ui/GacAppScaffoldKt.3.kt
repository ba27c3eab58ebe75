package com.example.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.notifications.GacNotificationManager
import com.example.ui.theme.GacExtendedColors
import com.example.ui.theme.GacTheme

// Dismiss action of the foreground notification alert.
private fun dismissNotificationAlert() {
    GacNotificationManager.dismissForegroundAlert()
}

@Composable
private fun dismissNotificationIcon(colors: GacExtendedColors) {
    // The icon has no text, so contentDescription is what screen readers announce.
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Dismiss notification",
        tint = colors.textSecondary
    )
}

private fun closeCartSheet(showCartSheet: MutableState<Boolean>) {
    setCartSheetVisible(showCartSheet, false)
}

private fun openOrdersScreen(currentScreen: MutableState<GacNavScreen>) {
    setCurrentScreen(currentScreen, GacNavScreen.ORDERS)
}

/**
 * Declared on RowScope because NavigationBarItem is itself a RowScope extension, so this item can
 * only be placed inside a row such as a NavigationBar.
 */
@Composable
fun RowScope.GacNavItem(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit, testTag: String) {
    val colors = GacTheme.colors

    // Selection shows in three places at once: icon tint, label color and bold weight. Only the
    // indicator color overrides NavigationBarItemDefaults; other item colors keep their defaults.
    // The label doubles as the icon's content description, and the tag lets UI tests find each
    // item.
    NavigationBarItem(
        selected = selected,
        onClick = onClick,
        icon = {
            Icon(
                imageVector = icon,
                contentDescription = label,
                tint = if (selected) colors.accentText else colors.textSecondary
            )
        },
        label = {
            Text(
                text = label,
                color = if (selected) colors.textPrimary else colors.textSecondary,
                fontSize = 11.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
            )
        },
        colors = NavigationBarItemDefaults.colors(
            indicatorColor = colors.navIndicator
        ),
        modifier = Modifier.testTag(testTag)
    )
}
