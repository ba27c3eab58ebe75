package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.CustomerOrder
import com.example.ui.theme.GacExtendedColors

// Content of the order receipt dialog: header with close button, scrollable
// order details with totals, and a reorder button.
@Composable
private fun OrderReceiptContent(
    order: CustomerOrder,
    isNl: Boolean,
    extendedColors: GacExtendedColors,
    onDismiss: () -> Unit,
    onReorder: () -> Unit
) {
    Column(modifier = Modifier.fillMaxSize().padding(20.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (isNl) "Kassabon #GAC-${order.orderNumber}" else "Receipt #GAC-${order.orderNumber}",
                color = extendedColors.textPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            // 48dp keeps the close button at the usual minimum touch size.
            IconButton(onClick = onDismiss, modifier = Modifier.size(48.dp)) { CloseIconContent(extendedColors) }
        }
        HorizontalDivider(color = extendedColors.divider)
        Spacer(modifier = Modifier.height(10.dp))

        // weight(1f) gives the scrolling details a bounded height: whatever is left after the
        // header and the reorder button. The button therefore stays pinned at the bottom, and long
        // orders scroll instead of pushing it off screen.
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // Meta Info
            ReceiptMetaRow(label = "Status", value = order.status.label(isNl, order.isDelivery))
            ReceiptMetaRow(label = "Type", value = if (isNl) order.diningOption.labelNl else order.diningOption.labelEn)
            ReceiptMetaRow(label = if (isNl) "Betaalmethode" else "Payment", value = if (isNl) order.paymentMethod.labelNl else order.paymentMethod.labelEn)
            ReceiptMetaRow(label = if (isNl) "Betaalstatus" else "Payment Status", value = if (isNl) order.paymentStatus.labelNl else order.paymentStatus.labelEn)
            // A null or blank address hides the row.
            order.deliveryAddress?.takeIf { it.isNotBlank() }?.let { address ->
                ReceiptMetaRow(label = if (isNl) "Bezorgadres" else "Delivery Address", value = address)
            }

            Spacer(modifier = Modifier.height(12.dp))
            Text(if (isNl) "Artikelen" else "Items", color = extendedColors.accentText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            order.items.forEach { item ->
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // weight(1f) lets the name column take the leftover width, so long names wrap
                    // while the price keeps its own width.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("${item.quantity}x ${item.name}", color = extendedColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        if (item.selectedOptions.isNotEmpty()) {
                            // For example, options ["Large", "No ice"] show as "Large • No ice".
                            Text(item.selectedOptions.joinToString(" • "), color = extendedColors.accentText, fontSize = 11.sp)
                        }
                        if (item.notes.isNotBlank()) {
                            Text(item.notes, color = extendedColors.textSecondary, fontSize = 11.sp)
                        }
                    }
                    // String.format uses the default locale, so the decimal separator can differ
                    // by device. For example, 12.5 shows as "€12.50" or "€12,50".
                    Text("€%.2f".format(item.totalPrice), color = extendedColors.textBody, fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            HorizontalDivider(color = extendedColors.divider)
            Spacer(modifier = Modifier.height(8.dp))
            // Subtotal, fee, VAT and total are shown as stored on the order. Nothing here
            // recomputes them from the items.
            ReceiptMetaRow(label = if (isNl) "Subtotaal" else "Subtotal", value = "€%.2f".format(order.subtotal))
            // The fee row appears only when the fee is strictly positive. A zero or negative fee
            // hides it.
            if (order.deliveryFee > 0.0) {
                ReceiptMetaRow(label = if (isNl) "Bezorgkosten" else "Delivery Fee", value = "€%.2f".format(order.deliveryFee))
            }
            // The amount comes from the order, not from the 9% in the label. It is shown as
            // included and is never added to the total.
            ReceiptMetaRow(label = if (isNl) "Incl. BTW (9%)" else "Incl. VAT (9%)", value = "€%.2f".format(order.vatBtwAmount))
            Spacer(modifier = Modifier.height(4.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(if (isNl) "Totaal" else "Total", color = extendedColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("€%.2f".format(order.total), color = extendedColors.accentText, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            }
        }

        Spacer(modifier = Modifier.height(12.dp))
        Button(
            onClick = onReorder,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = extendedColors.ctaPrimary)
        ) { ReorderButtonContent(isNl = isNl, extendedColors = extendedColors) }
    }
}
