package com.example.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.OrderRepository
import com.example.model.AppLanguage
import com.example.model.CustomerPromotion
import com.example.ui.theme.GacExtendedColors

// NL / EN toggle; the selected language is highlighted with the accent color.
@Composable
private fun LanguageSwitch(
    isNl: Boolean,
    colors: GacExtendedColors
) {
    // The highlight follows isNl from the caller, not the click itself, so it changes only after
    // the caller recomposes with the new language.
    Row(
        modifier = Modifier.padding(2.dp)
    ) {
        // Tapping writes straight to OrderRepository; tapping the language already selected sets
        // it again.
        Surface(
            modifier = Modifier.clickable { OrderRepository.setLanguage(AppLanguage.NL) },
            shape = RoundedCornerShape(10.dp),
            color = if (isNl) colors.accent else Color.Transparent
        ) {
            Text(
                text = "NL",
                color = if (isNl) colors.onCtaPrimary else colors.textBody,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
            )
        }
        // Only two languages are shown, so any state where isNl is false highlights EN.
        Surface(
            modifier = Modifier.clickable { OrderRepository.setLanguage(AppLanguage.EN) },
            shape = RoundedCornerShape(10.dp),
            color = if (!isNl) colors.accent else Color.Transparent
        ) {
            Text(
                text = "EN",
                color = if (!isNl) colors.onCtaPrimary else colors.textBody,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
            )
        }
    }
}

@Composable
private fun NotificationsBadgeIcon(
    colors: GacExtendedColors,
    promotions: State<List<CustomerPromotion>>,
    isNl: Boolean
) {
    // The promotion count is never shown, only whether the list is empty.
    BadgedBox(
        badge = {
            // A plain dot badge while there are promotions to show
            if (promotions.value.isNotEmpty()) {
                Badge(
                    containerColor = colors.accent
                )
            }
        }
    ) {
        // The accessibility label is chosen from isNl, so it changes language with the switch.
        Icon(
            imageVector = Icons.Default.Notifications,
            contentDescription = if (isNl) "Meldingen en acties" else "Notifications and offers",
            modifier = Modifier.size(22.dp),
            tint = colors.textPrimary
        )
    }
}

/**
 * Writes to state held by the caller; the sheet opens when the caller recomposes on the new value.
 */
private fun openCartSheet(
    showCartSheet: MutableState<Boolean>
) {
    showCartSheet.value = true
}

private fun openNotifications(
    currentScreen: MutableState<GacNavScreen>
) {
    currentScreen.value = GacNavScreen.NOTIFICATIONS
}

@Composable
private fun CartBadgeIcon(
    itemCount: Int,
    colors: GacExtendedColors
) {
    BadgedBox(
        badge = {
            if (itemCount > 0) {
                Badge(
                    containerColor = colors.accent
                ) {
                    Text(
                        text = "$itemCount",
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    ) {
        Icon(
            imageVector = Icons.Default.ShoppingBag,
            contentDescription = buildCartBadgeLabel(itemCount),
            modifier = Modifier.size(24.dp),
            tint = colors.textPrimary
        )
    }
}
