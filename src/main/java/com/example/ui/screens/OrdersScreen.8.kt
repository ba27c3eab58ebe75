package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import com.example.ui.theme.GacTheme

// Small receipt helpers: a close icon, a reorder button label, and a row
// that shows a label and its value on either side of the line.

@Composable
private fun OrderReceiptCloseIcon(colors: GacExtendedColors) {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Close",
        tint = colors.textBody
    )
}

/**
 * The RowScope receiver allows calls only inside a Row scope, such as a button's content. isNl
 * picks the Dutch label; false gives English.
 */
@Composable
private fun RowScope.OrderReceiptReorderLabel(isNl: Boolean, colors: GacExtendedColors) {
    Text(if (isNl) "Bestel Deze Items Opnieuw" else "Reorder These Items", color = colors.onCtaPrimary, fontWeight = FontWeight.Bold)
}

@Composable
private fun ReceiptMetaRow(label: String, value: String) {
    // Colors come from the theme here, not from a parameter as in the helpers above.
    val colors = GacTheme.colors
    // SpaceBetween pins the label to the start and the value to the end; Top alignment keeps both
    // first lines level when either text wraps.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, color = colors.textSecondary, fontSize = 12.sp)
        Text(value, color = colors.textBody, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}
