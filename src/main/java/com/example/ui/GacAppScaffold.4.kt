package com.example.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.Badge
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.GacExtendedColors

// Cart badge: only shown when the cart holds at least one item
@Composable
fun GacCartBadge(itemCount: Int, colors: GacExtendedColors) {
    if (itemCount > 0) {
        Badge(
            containerColor = colors.ctaPrimary,
            contentColor = colors.onCtaPrimary
        ) {
            // The count is shown uncapped, so 150 items renders "150"; a negative count, like
            // zero, shows no badge.
            Text(
                text = itemCount.toString(),
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
fun GacCartIcon(colors: GacExtendedColors) {
    // Fixed at 24 dp regardless of the surrounding slot size.
    Icon(
        imageVector = Icons.Default.ShoppingBag,
        contentDescription = "Shopping Cart",
        modifier = Modifier.size(24.dp),
        tint = colors.textPrimary
    )
}

@Composable
fun GacBottomBar(
    colors: GacExtendedColors,
    currentScreen: MutableState<GacNavScreen>
) {
    // Column stacks the optional divider directly above the bar.
    Column {
        // Light theme separates the bar with a divider; dark theme uses elevation instead
        if (!colors.isDark) {
            HorizontalDivider(thickness = 1.dp, color = colors.border)
        }
        // Dark theme gets 8 dp tonal elevation and light gets 0 dp, pairing with the divider above
        // so each theme has exactly one separator.
        NavigationBar(
            containerColor = colors.surface,
            tonalElevation = if (colors.isDark) 8.dp else 0.dp
        ) {
            // Keyless remember keeps the lambda built on first composition, so every recomposition
            // passes the same onClick instance to each item.
            GacNavItem(
                label = "Home",
                icon = Icons.Default.Home,
                selected = currentScreen.value == GacNavScreen.HOME,
                onClick = remember { { currentScreen.value = GacNavScreen.HOME } },
                testTag = "nav_home"
            )
            GacNavItem(
                label = "Menu",
                icon = Icons.Default.RestaurantMenu,
                selected = currentScreen.value == GacNavScreen.MENU,
                onClick = remember { { currentScreen.value = GacNavScreen.MENU } },
                testTag = "nav_menu"
            )
            GacNavItem(
                label = "Orders",
                icon = Icons.Default.ReceiptLong,
                selected = currentScreen.value == GacNavScreen.ORDERS,
                onClick = remember { { currentScreen.value = GacNavScreen.ORDERS } },
                testTag = "nav_orders"
            )
            GacNavItem(
                label = "Account",
                icon = Icons.Default.Person,
                selected = currentScreen.value == GacNavScreen.ACCOUNT,
                onClick = remember { { currentScreen.value = GacNavScreen.ACCOUNT } },
                testTag = "nav_account"
            )
            GacNavItem(
                label = "Contact",
                icon = Icons.Default.Place,
                selected = currentScreen.value == GacNavScreen.CONTACT,
                onClick = remember { { currentScreen.value = GacNavScreen.CONTACT } },
                testTag = "nav_contact"
            )
        }
    }
}
