package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.CustomerOrder
import com.example.ui.theme.GacExtendedColors

@Composable
fun statusLabel(order: CustomerOrder, isNl: Boolean, badgeFg: Color) {
    // The wording depends on the language flag and on whether the order is a delivery, not on the
    // status alone.
    val label = order.status.label(isNl, order.isDelivery)
    Text(
        text = label,
        color = badgeFg,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(8.dp, 4.dp)
    )
}

/**
 * The RowScope receiver means this can only be called inside a Row-scoped lambda, such as a
 * Button's content.
 */
@Composable
fun RowScope.receiptButtonContent(colors: com.example.ui.theme.GacExtendedColors, isNl: Boolean) {
    // A null description keeps screen readers from announcing the icon, because the text beside it
    // already names the action.
    Icon(
        Icons.Default.ReceiptLong,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = colors.textBody
    )
    Spacer(Modifier.width(4.dp))
    Text(text = if (isNl) "Bon" else "Receipt", color = colors.textBody, fontSize = 12.sp)
}

@Composable
fun RowScope.reorderButtonContent(colors: com.example.ui.theme.GacExtendedColors, isNl: Boolean) {
    // The icon and text share the onCtaPrimary tint, so change both together.
    Icon(
        Icons.Default.Refresh,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = colors.onCtaPrimary
    )
    Spacer(Modifier.width(4.dp))
    Text(
        text = if (isNl) "Opnieuw" else "Reorder",
        color = colors.onCtaPrimary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}
