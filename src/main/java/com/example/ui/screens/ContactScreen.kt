/*
 * Shows a fixed contact card with the store name, its address and a button that opens the
 * Instagram profile through the composition's URI handler. Nothing here is observed state: the
 * address and the link come from default instances of the config classes, built during
 * composition.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.model.AppLanguage
import com.example.model.InstagramSocialConfig
import com.example.model.StoreCheckoutConfig
import com.example.ui.theme.GacTheme

@Composable
fun ContactScreen(currentLanguage: AppLanguage) {
    val colors = GacTheme.colors
    val isNl = currentLanguage == AppLanguage.NL
    // Read during composition, where CompositionLocals are available; the click lambda then uses
    // the captured handler.
    val uriHandler = LocalUriHandler.current
    // A new default instance on each recomposition; only its profileUrl and handle are read.
    val instagram = InstagramSocialConfig()

    Column(modifier = Modifier.fillMaxSize().background(colors.background).padding(16.dp)) {
        Text("CONTACT", style = MaterialTheme.typography.displaySmall, color = colors.accentText)
        Text(if (isNl) "Kom langs of volg ons" else "Visit us or follow along", style = MaterialTheme.typography.bodyMedium, color = colors.textBody)
        Spacer(Modifier.height(14.dp))
        Card(
            modifier = Modifier.fillMaxWidth().border(1.dp, colors.border, RoundedCornerShape(16.dp)),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = colors.surface)
        ) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.LocationOn, contentDescription = null, tint = colors.accentText)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text("Example Grill", color = colors.textPrimary, fontWeight = FontWeight.Bold)
                        // The address is read from a freshly constructed StoreCheckoutConfig, so
                        // it shows that class's default value rather than a config passed to this
                        // screen.
                        Text(StoreCheckoutConfig().address, color = colors.textBody, modifier = Modifier.testTag("contact_address"))
                    }
                }
                Spacer(Modifier.height(14.dp))
                // A tap passes profileUrl to openUri, and the label shows the handle the link
                // leads to.
                OutlinedButton(
                    onClick = { uriHandler.openUri(instagram.profileUrl) },
                    modifier = Modifier.fillMaxWidth().testTag("contact_instagram_button"),
                    border = BorderStroke(1.dp, colors.accent)
                ) {
                    Icon(Icons.Default.PhotoCamera, contentDescription = null, tint = colors.accentText)
                    Spacer(Modifier.width(8.dp))
                    Text("Instagram ${instagram.handle}", color = colors.textPrimary)
                }
            }
        }
    }
}
