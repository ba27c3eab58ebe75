/*
 * Renders the alerts and offers screen from two state flows on the account view model: the
 * customer profile, summarised as one line listing the enabled notification types, and the list of
 * promotions, drawn as cards. Each string is chosen by a Dutch/English switch worked out once from
 * the language argument and handed down to every promotion card. The settings button only calls
 * onOpenAccountPreferences, so navigation stays with the caller and the screen changes no state
 * itself. When the promotion list is empty, a single placeholder card takes the place of the list.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.AppLanguage
import com.example.model.CustomerPromotion
import com.example.ui.theme.GacExtendedColors
import androidx.compose.material3.Surface
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material.icons.filled.LocalOffer
import com.example.ui.theme.GacTheme
import com.example.ui.viewmodel.CustomerAccountViewModel

@Composable
fun NotificationsScreen(
    language: AppLanguage,
    viewModel: CustomerAccountViewModel,
    onOpenAccountPreferences: () -> Unit
) {
    val colors = GacTheme.colors
    // collectAsState is called without an initial value, so promotions must be a StateFlow; each
    // newly emitted list recomposes the screen.
    val promotions by viewModel.promotions.collectAsState()
    // The profile can be null, and while it is, the preference summary card and the spacer under
    // it are both skipped.
    val profile by viewModel.profile.collectAsState()
    // Any language other than NL falls through to the English strings everywhere on this screen.
    val isNl = language == AppLanguage.NL

    Column(modifier = Modifier.fillMaxSize().background(colors.background).padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight makes the title column take whatever width is left, so the button keeps
            // its natural size at the right edge and long titles wrap instead of pushing it off
            // screen.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = if (isNl) "MELDINGEN & NIEUWS" else "ALERTS & OFFERS",
                    style = MaterialTheme.typography.displaySmall,
                    color = colors.accentText
                )
                Text(
                    text = if (isNl) "Acties, mededelingen en pushvoorkeuren" else "Promotions, news & notification preferences",
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.textBody
                )
            }
            // The 48dp minimum height keeps the button a usable touch target, and the test tag
            // lets UI tests find it.
            OutlinedButton(
                onClick = onOpenAccountPreferences,
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .testTag("notifications_preferences_button"),
                border = BorderStroke(1.dp, colors.accent)
            ) {
                // The icon is decorative with no content description; the text label next to it
                // carries the meaning.
                Icon(Icons.Default.Settings, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.accentText)
                Spacer(Modifier.width(4.dp))
                Text(if (isNl) "Voorkeuren" else "Prefs", fontSize = 12.sp, color = colors.textPrimary)
            }
        }

        Spacer(Modifier.height(14.dp))

        // The block runs only after a profile has loaded. The spacer inside it means no gap is
        // left when the card is missing.
        profile?.let { pf ->
            Card(
                modifier = Modifier.fillMaxWidth().border(1.dp, colors.border, RoundedCornerShape(14.dp)),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = colors.surface)
            ) {
                Row(
                    modifier = Modifier.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Icon(Icons.Default.NotificationsActive, contentDescription = null, tint = colors.accentText)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        buildString {
                            // For example, with orderUpdates and news on and promotions off in
                            // English, this builds "Enabled: Orders • News". With all three off,
                            // ifEmpty swaps in the single word and gives "Enabled: None".
                            append(if (isNl) "Actief: " else "Enabled: ")
                            val enabled = mutableListOf<String>()
                            if (pf.notificationPreferences.orderUpdates) enabled.add(if (isNl) "Bestelupdates" else "Orders")
                            if (pf.notificationPreferences.promotions) enabled.add(if (isNl) "Acties" else "Promos")
                            if (pf.notificationPreferences.news) enabled.add(if (isNl) "Nieuws" else "News")
                            append(enabled.ifEmpty { listOf(if (isNl) "Geen" else "None") }.joinToString(" • "))
                        },
                        fontSize = 12.sp,
                        color = colors.textBody
                    )
                }
            }

            Spacer(Modifier.height(14.dp))
        }

        // An empty list shows the placeholder card, so the screen is never blank below the header.
        if (promotions.isEmpty()) {
            Card(
                modifier = Modifier.fillMaxWidth().border(1.dp, colors.border, RoundedCornerShape(16.dp)),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = colors.surface)
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(Icons.Default.Campaign, contentDescription = null, modifier = Modifier.size(40.dp), tint = colors.textSecondary)
                    Spacer(Modifier.height(8.dp))
                    Text(if (isNl) "Momenteel geen actieve acties of mededelingen" else "No active promotions or announcements right now", fontSize = 13.sp, color = colors.textBody)
                }
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Keying by id lets Compose keep each card's identity when the list changes. Ids
                // must be unique, because LazyColumn throws on duplicate keys.
                items(promotions, key = { it.id }) { promo ->
                    PromotionItem(promo, colors, isNl)
                }
            }
        }
    }
}

// One promotion or news card: title, subtitle and the discount badge when there is one.
@Composable
private fun PromotionItem(promo: CustomerPromotion, colors: GacExtendedColors, isNl: Boolean) {
    // Takes the text in the preferred language and falls back to the other one when it is blank.
    // For example, isNl with titleNl "" and titleEn "Sale" gives "Sale". If both are blank, the
    // title shows as empty text.
    val title = if (isNl) promo.titleNl.ifBlank { promo.titleEn } else promo.titleEn.ifBlank { promo.titleNl }
    val subtitle = if (isNl) promo.subtitleNl.ifBlank { promo.subtitleEn } else promo.subtitleEn.ifBlank { promo.subtitleNl }
    Card(
        modifier = Modifier.fillMaxWidth().border(1.dp, colors.border, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = colors.surface)
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only a kind exactly equal to "news" gets the campaign icon. Any other value,
            // including "News" in a different case, gets the offer tag icon.
            Icon(
                if (promo.kind == "news") Icons.Default.Campaign else Icons.Default.LocalOffer,
                contentDescription = null,
                tint = colors.accentText
            )
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = colors.textPrimary, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                // The subtitle line is left out when it is still blank after the language
                // fallback, so the title centres alone in the row.
                if (subtitle.isNotBlank()) {
                    Text(subtitle, color = colors.textBody, fontSize = 12.sp)
                }
            }
            // The badge and its leading spacer appear only for non-blank discount text. The
            // weighted title column gives up width to make room for it.
            if (promo.discountInfo.isNotBlank()) {
                Spacer(Modifier.width(8.dp))
                Surface(shape = RoundedCornerShape(8.dp), color = colors.ctaPrimary) {
                    Text(
                        promo.discountInfo,
                        color = colors.onCtaPrimary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                    )
                }
            }
        }
    }
}
