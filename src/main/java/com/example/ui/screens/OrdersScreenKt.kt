package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.model.CustomerOrder
import com.example.model.OrderStatus
import com.example.ui.theme.GacExtendedColors
import com.example.ui.theme.GacTheme
import com.example.ui.viewmodel.CustomerAccountViewModel

@Composable
private fun EmptyOrdersContent(
    colors: GacExtendedColors,
    isNl: Boolean,
    onBrowseMenu: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // No content description, because the text below already states the empty state.
        Icon(
            Icons.Default.ReceiptLong,
            null,
            Modifier.size(40.dp),
            tint = colors.textSecondary,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            if (isNl) "Geen bestellingen in dit overzicht" else "No orders in this section",
            color = colors.textPrimary,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(12.dp))
        OutlinedButton(
            onClick = onBrowseMenu,
            border = BorderStroke(1.dp, colors.accent),
        ) {
            Text(if (isNl) "Bekijk Menukaart" else "Browse Menu", color = colors.accentText)
        }
    }
}

private fun LazyListScope.ordersList(
    displayed: List<CustomerOrder>,
    isNl: Boolean,
    viewModel: CustomerAccountViewModel,
    onOpenCart: () -> Unit,
    receiptOrderId: MutableState<String?>,
) {
    // Keys are order ids, so each row keeps its state when the list changes; Compose rejects two
    // items with the same key, so ids must be unique.
    items(items = displayed, key = { it.id }) { order ->
        CustomerOrderCard(
            order = order,
            isNl = isNl,
            onOpenReceipt = { receiptOrderId.value = order.id },
            onReorder = {
                receiptOrderId.value = null
                viewModel.reorder(order, onOpenCart)
            },
        )
    }
}

// Closes the receipt sheet.
private fun dismissReceipt(receiptOrderId: MutableState<String?>) {
    receiptOrderId.value = null
}

// Closes the receipt sheet and reorders the order shown in it.
private fun reorderFromReceipt(
    viewModel: CustomerAccountViewModel,
    selected: CustomerOrder,
    onOpenCart: () -> Unit,
    receiptOrderId: MutableState<String?>,
) {
    // Closing first matches the card's reorder path, so the sheet never stays open over the cart.
    receiptOrderId.value = null
    viewModel.reorder(selected, onOpenCart)
}

@Composable
private fun CustomerOrderCard(
    order: CustomerOrder,
    isNl: Boolean,
    onOpenReceipt: () -> Unit,
    onReorder: () -> Unit,
) {
    val colors = GacTheme.colors
    val shape = RoundedCornerShape(16.dp)
    // Any status other than COMPLETED or CANCELLED gets the CTA colours; keep this paired with
    // statusFg so text stays readable on its background.
    val statusBg = when (order.status) {
        OrderStatus.COMPLETED -> colors.surfaceSecondary
        OrderStatus.CANCELLED -> colors.errorContainer
        else -> colors.ctaPrimary
    }
    val statusFg = when (order.status) {
        OrderStatus.COMPLETED -> colors.textPrimary
        OrderStatus.CANCELLED -> colors.onErrorContainer
        else -> colors.onCtaPrimary
    }
    // Active orders get an accent border; the others a neutral outline.
    val activeBorder = if (order.status.isActive()) colors.accent.copy(alpha = 0.70f) else colors.border
    Card(
        colors = CardDefaults.cardColors(containerColor = colors.surface),
        shape = shape,
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, activeBorder, RoundedCornerShape(16.dp))
            .testTag("order_card_${order.id}"),
    ) {
        Column(
            modifier = Modifier.padding(GacSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(GacSpacing.xxs),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Order number and location on one line.
                Text(
                    "#${order.displayNumber}  ·  ${order.locationName.ifEmpty { "—" }}",
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                Box(
                    modifier = Modifier
                        .clip(PillShape)
                        .background(statusBg)
                        .padding(horizontal = GacSpacing.sm, vertical = GacSpacing.xxs),
                ) {
                    Text(
                        if (isNl) order.status.displayNameNl else order.status.displayName,
                        color = statusFg,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // Example: items (2, "Cola") and (1, "Fries") render "2× Cola · 1× Fries". Long orders
            // are cut to three lines with an ellipsis. No items gives an empty line.
            Text(
                order.items.joinToString(" · ") { "${it.quantity}× ${it.name}" },
                color = colors.textPrimary,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "${formatDateTime(order.timestamp, isNl)}  ·  ${formatEuro(order.totalCents)}",
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                // A running order re-opens its receipt; a finished order
                // gets the reorder action, disabled when it can't be reordered.
                val actionEnabled = if (order.status.isActive()) true else order.isReorderable
                // Active status is checked first, so a running order always reads "Details"
                // whatever isReorderable says.
                val actionLabel = when {
                    order.status.isActive() -> if (isNl) "Details" else "Details"
                    !order.isReorderable -> if (isNl) "Gesloten" else "Closed"
                    else -> if (isNl) "Opnieuw" else "Reorder"
                }
                // onClick, testTag and style all switch on the same isActive() test as the label;
                // change them together or the label and action will disagree.
                AppButton(
                    label = actionLabel,
                    onClick = if (order.status.isActive()) onOpenReceipt else onReorder,
                    enabled = actionEnabled,
                    modifier = Modifier.testTag(
                        if (order.status.isActive()) "order_details_${order.id}" else "order_reorder_${order.id}",
                    ),
                    style = if (order.status.isActive()) AppButtonStyle.HotAction else AppButtonStyle.Secondary,
                    fullWidth = false,
                )
            }
        }
    }
}
