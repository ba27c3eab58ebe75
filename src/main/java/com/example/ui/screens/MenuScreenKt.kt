/*
 * Renders a tappable, full-width bar that calls onOpenCart when pressed. It shows the item count
 * in a translucent circle, a bag icon, a Dutch or English label and the formatted subtotal. Every
 * element draws in onCtaPrimary on a ctaPrimary background, so both colors come from the passed
 * GacExtendedColors. Because it is declared as an extension on AnimatedVisibilityScope, it can
 * only be called inside an AnimatedVisibility content block.
 */
package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.GacExtendedColors
import java.util.Locale

// Sticky cart bar shown at the bottom of the menu, with its item count, cart icon and subtotal.
@Composable
internal fun AnimatedVisibilityScope.MenuStickyCartBar(
    colors: GacExtendedColors,
    onOpenCart: () -> Unit,
    cartSubtotal: Double,
    isNl: Boolean,
    cartItemCount: Int
) {
    // STICKY CART BAR
    Surface(
        onClick = onOpenCart,
        modifier = Modifier.fillMaxWidth().height(54.dp).testTag("menu_sticky_cart_bar"),
        shape = RoundedCornerShape(16.dp),
        color = colors.ctaPrimary,
        shadowElevation = 6.dp
    ) {
        // SpaceBetween pins the count, icon and label group to the start and the subtotal to the
        // end, whatever the bar width.
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The badge uses onCtaPrimary at 20% alpha, so it reads as a lighter tint of the
                // bar color rather than a separate color.
                Surface(
                    modifier = Modifier.size(28.dp),
                    shape = CircleShape,
                    color = colors.onCtaPrimary.copy(alpha = 0.2f)
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // The count is printed with plain toString, with no cap or abbreviation,
                        // so 0 shows as "0".
                        Text(cartItemCount.toString(), color = colors.onCtaPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(modifier = Modifier.width(10.dp))
                // The null contentDescription leaves the icon out of accessibility output, and the
                // text label next to it carries the meaning.
                Icon(Icons.Default.ShoppingBag, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.onCtaPrimary)
                Spacer(modifier = Modifier.width(6.dp))
                // isNl picks between only two labels, so any language other than Dutch gets
                // English.
                Text(
                    if (isNl) "Bekijk bestelling" else "View Order",
                    color = colors.onCtaPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // Locale.US forces a dot separator and two decimals whatever the device locale, so
            // 12.5 shows as "€12.50" and 3.456 as "€3.46". The euro sign is fixed for both
            // languages.
            Text(
                String.format(Locale.US, "€%.2f", cartSubtotal),
                color = colors.onCtaPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
    }
}
