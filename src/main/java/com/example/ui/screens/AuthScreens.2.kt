package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.GacExtendedColors
import com.example.ui.viewmodel.CustomerAccountViewModel

private fun dismissAuthSheet(viewModel: CustomerAccountViewModel) = viewModel.dismissAuthSheet()

// ─── Auth Sheet Sub-Composables ───────────────────────────────

@Composable
private fun AuthCloseBadge(colors: GacExtendedColors, isNl: Boolean) {
    // An 18dp icon centered in this 32dp circle leaves 7dp on each side.
    Box(
        modifier = Modifier
            .size(32.dp)
            .background(colors.surfaceSecondary, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // Screen readers announce this description; isNl selects the Dutch text, otherwise
        // English. The badge handles no clicks, so the caller must add them.
        Icon(
            Icons.Default.Close,
            contentDescription = if (isNl) "Sluiten" else "Close",
            modifier = Modifier.size(18.dp),
            tint = colors.textPrimary
        )
    }
}

/**
 * The ColumnScope receiver means these notices can only be called inside a Column's content; their
 * bodies do not use it.
 */
@Composable
private fun ColumnScope.AuthUnavailableNotice(
    isNl: Boolean,
    colors: GacExtendedColors

) {
    Text(
        text = if (isNl)
            "Inloggen is tijdelijk niet beschikbaar. Probeer het later opnieuw."
        else
            "Sign-in is temporarily unavailable. Please try again later.",
        fontSize = 12.sp,
        color = colors.textBody,
        modifier = Modifier.padding(12.dp)
    )
}

/**
 * An empty errorMsg still takes space from the 12dp padding.
 */
@Composable
private fun ColumnScope.AuthErrorLine(colors: GacExtendedColors, errorMsg: String) {
    Text(
        text = errorMsg,
        fontSize = 13.sp,
        color = colors.onErrorContainer,
        modifier = Modifier.padding(12.dp)
    )
}

/**
 * SemiBold weight and the status colour set this apart from the error line.
 */
@Composable
private fun ColumnScope.AuthStatusLine(
    colors: GacExtendedColors,
    status: String
) {
    Text(
        text = status,
        fontSize = 13.sp,
        color = colors.statusActiveText,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(12.dp)
    )
}
