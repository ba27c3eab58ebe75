package com.example.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.ui.theme.GacExtendedColors

// Logo and restaurant name; tapping the row returns to the home screen.
@Composable
fun BrandHeader(
    currentScreen: MutableState<GacNavScreen>,
    colors: GacExtendedColors,
    isNl: Boolean
) {
    // The click sits on the whole row, so the logo and both text lines all return to HOME through
    // setCurrentScreen.
    Row(
        modifier = Modifier
            .clickable { setCurrentScreen(currentScreen, GacNavScreen.HOME) },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(id = R.drawable.gac_logo),
            contentDescription = "Example Grill Official Logo",
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
        )
        // This keeps a fixed 10 dp gap between the 38 dp logo and the text column.
        Spacer(modifier = Modifier.width(10.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Example Grill",
                color = colors.textPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            // Only the tagline follows isNl; the restaurant name above is the same in both
            // languages.
            Text(
                text = if (isNl) "Hoorn · Vers Fast-Casual" else "Hoorn · Fresh Fast-Casual",
                color = colors.accentText,
                fontSize = 10.sp
            )
        }
    }
}

/**
 * This is a RowScope extension, so it can only be called inside a Row. The items appear left to
 * right in call order: language toggle, notifications, cart. The testTag strings are how tests
 * find these controls, so renaming them breaks those lookups.
 */
@Composable
fun RowScope.TopAppBarContent(
    colors: GacExtendedColors,
    isNl: Boolean,
    currentScreen: MutableState<GacNavScreen>,
    promotions: State<Int>,
    showCartSheet: MutableState<Boolean>,
    itemCount: Int
) {
    // Language Toggle
    Surface(
        modifier = Modifier
            .padding(end = 4.dp)
            .testTag("language_toggle_button"),
        shape = RoundedCornerShape(12.dp),
        color = colors.surfaceSecondary
    ) {
        LanguageToggleContent(isNl = isNl, colors = colors)
    }

    // Notifications Icon Button
    IconButton(
        onClick = { onNotificationsClick(currentScreen) },
        modifier = Modifier.testTag("app_bar_notifications_button")
    ) {
        NotificationsIconContent(colors = colors, promotions = promotions, isNl = isNl)
    }

    // Cart Icon Button
    IconButton(
        onClick = { onCartClick(showCartSheet) },
        modifier = Modifier.testTag("app_bar_cart_button")
    ) {
        CartIconContent(itemCount = itemCount, colors = colors)
    }
}
