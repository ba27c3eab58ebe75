package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.GacExtendedColors
import com.example.ui.viewmodel.CustomerAccountViewModel

// Card content shown to signed-out users; the button opens the auth sheet.
@Composable
fun OrdersSignInContent(
    colors: GacExtendedColors,
    isNl: Boolean,
    viewModel: CustomerAccountViewModel,
) {
    Column(
        modifier = Modifier.padding(22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null contentDescription makes the icon decorative for screen readers; the heading
        // below carries the meaning.
        Icon(Icons.Default.ShoppingBag, null, tint = colors.accentText, modifier = Modifier.size(48.dp))
        Spacer(Modifier.height(10.dp))
        // Every string is chosen by isNl alone, so any non-Dutch setting shows English.
        Text(
            if (isNl) "Log in om je bestellingen te bekijken" else "Sign in to view your orders",
            color = colors.textPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            if (isNl) "Volg je huidige bestelling live en bestel eerdere favorieten direct opnieuw." else "Track active orders live and reorder past favourites with one tap.",
            color = colors.textBody,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(16.dp))
        // The sheet receives its own prompt, worded apart from the card heading, and the language
        // is fixed by the isNl value captured when this lambda was composed. The width, height and
        // test tag are applied together, so tests locating "orders_sign_in_button" break if the
        // tag is renamed.
        Button(
            onClick = {
                viewModel.openAuthSheet(
                    if (isNl) "Log in om je persoonlijke bestellingen te bekijken." else "Sign in to access your personal order history."
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .testTag("orders_sign_in_button"),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = colors.ctaPrimary),
        ) {
            // onCtaPrimary is paired with the ctaPrimary container so the label keeps its
            // contrast.
            Text(
                if (isNl) "Inloggen / Registreren" else "Sign In / Register",
                color = colors.onCtaPrimary,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

// Card content showing a single banner message.
@Composable
fun ColumnScope.OrdersBannerContent(
    colors: GacExtendedColors,
    banner: String,
) {
    // The ColumnScope receiver only restricts callers to a Column; this text uses no
    // scope-specific modifiers.
    Text(
        text = banner,
        color = colors.textPrimary,
        fontSize = 12.sp,
        modifier = Modifier.padding(12.dp),
    )
}
