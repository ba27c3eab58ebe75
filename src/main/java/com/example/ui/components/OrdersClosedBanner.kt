/*
 * Renders a card telling the user that ordering is paused, with a circular pause badge on the left
 * and text on the right: a heading, the caller's message and, unless compact, a reassurance line.
 * Colors come from GacTheme and swap roles between dark and light themes. isNl picks Dutch or
 * English for every fixed string and for the icon description, while message is shown exactly as
 * passed. Test tags on the card and on the message let UI tests find them.
 */
package com.example.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.GacTheme

@Composable
fun OrdersClosedBanner(
    isNl: Boolean,
    message: String,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    val colors = GacTheme.colors
    // In dark theme the card keeps the plain surface color, so red shows only on the border, badge
    // and heading; in light theme the whole card is filled with errorContainer.
    val cardBg = if (colors.isDark) colors.surface else colors.errorContainer
    val badgeBg = if (colors.isDark) colors.errorContainer else colors.error
    val bodyColor = if (colors.isDark) colors.textPrimary else colors.onErrorContainer
    val subColor = if (colors.isDark) colors.textBody.copy(alpha = 0.85f) else colors.onErrorContainer.copy(alpha = 0.85f)

    // The border is given the same 16dp rounded shape as the card, so the outline follows the
    // corners; changing one radius without the other would make them drift apart.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .border(1.25.dp, colors.error.copy(alpha = 0.85f), RoundedCornerShape(16.dp))
            .testTag("orders_closed_banner"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg),
    ) {
        // compact trims vertical padding from 14dp to 10dp, the badge from 38dp to 32dp and the
        // icon from 22dp to 18dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = if (compact) 10.dp else 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Surface(
                modifier = Modifier.size(if (compact) 32.dp else 38.dp),
                shape = CircleShape,
                color = badgeBg,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // The tint is onCtaPrimary in both themes, while badgeBg behind it changes
                    // with the theme.
                    Icon(
                        Icons.Default.PauseCircle,
                        contentDescription = if (isNl) "Bestellingen gesloten" else "Orders closed",
                        modifier = Modifier.size(if (compact) 18.dp else 22.dp),
                        tint = colors.onCtaPrimary,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all width left after the badge and the 12dp spacer,
            // so long messages wrap instead of pushing the badge off the card.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The heading uses the error color in both themes at a fixed 11sp, not a theme
                // text style.
                Text(
                    text = if (isNl) "BESTELLINGEN TIJDELIJK GESLOTEN" else "ORDERS CURRENTLY CLOSED",
                    color = colors.error,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 0.8.sp,
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    text = message,
                    color = bodyColor,
                    style = if (compact) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.testTag("orders_closed_message"),
                )
                // In compact mode the reassurance line and its spacer are left out entirely.
                if (!compact) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = if (isNl) "Je kunt het menu blijven bekijken en je winkelmandje blijft bewaard."
                        else "You can still browse the menu and your cart stays saved.",
                        color = subColor,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
