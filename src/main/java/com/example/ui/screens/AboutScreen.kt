/*
 * Shows the restaurant's About page in the chosen language as one scrolling card. Its two
 * descriptive sentences are filled from data rather than fixed text: the default categories and
 * every dining option. The wording therefore follows those models when they change.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.model.AppLanguage
import com.example.model.DiningOption
import com.example.model.DynamicCategoryItem
import com.example.ui.theme.GacTheme

@Composable
fun AboutScreen(currentLanguage: AppLanguage) {
    val colors = GacTheme.colors
    val isNl = currentLanguage == AppLanguage.NL
    // The kitchen and the ways to order are named from the default categories and dining options.
    val kitchen = DynamicCategoryItem.INITIAL_DEFAULTS.joinToString(", ") { it.displayName(isNl).lowercase() }
    // Uses every DiningOption entry in declaration order with the label for the current language,
    // so adding an entry adds it to the sentence.
    val diningOptions = DiningOption.entries.joinToString(", ") { (if (isNl) it.labelNl else it.labelEn).lowercase() }

    // verticalScroll comes before padding, so the 16dp padding sits inside the scrolling area and
    // scrolls with the content.
    Column(modifier = Modifier.fillMaxSize().background(colors.background).verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text(if (isNl) "OVER ONS" else "ABOUT US", style = MaterialTheme.typography.displaySmall, color = colors.accentText)
        Text(if (isNl) "Hoorn · Vers Fast-Casual" else "Hoorn · Fresh Fast-Casual", style = MaterialTheme.typography.bodyMedium, color = colors.textBody)
        Spacer(Modifier.height(14.dp))
        Card(
            modifier = Modifier.fillMaxWidth().border(1.dp, colors.border, RoundedCornerShape(16.dp)).testTag("about_card"),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = colors.surface)
        ) {
            Column(Modifier.padding(16.dp)) {
                Text("Example Grill", color = colors.textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(6.dp))
                // isNl picks the sentence, and the kitchen list inserted into it was built in the
                // same language.
                Text(
                    if (isNl) "Vers fast-casual eten uit Hoorn: $kitchen. Alles wordt vers bereid zodra je bestelt."
                    else "Fresh fast-casual food from Hoorn: $kitchen. Everything is made fresh when you order.",
                    color = colors.textBody
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    if (isNl) "Bestel in de app en kies: $diningOptions. Volg je bestelling live en bestel je favorieten met één tik opnieuw."
                    else "Order in the app and choose: $diningOptions. Track your order live and reorder your favourites in one tap.",
                    color = colors.textBody
                )
            }
        }
    }
}
