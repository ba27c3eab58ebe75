package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.CustomerOrder
import com.example.ui.theme.GacExtendedColors

// Content of a customer order card: its header, dining line, item summary, total and the
// receipt and reorder buttons.
@Composable
private fun ColumnScope.CustomerOrderCardContent(
    order: CustomerOrder,
    colors: GacExtendedColors,
    isNl: Boolean,
    badgeBg: Color,
    badgeFg: Color,
    onOpenReceipt: () -> Unit,
    onReorder: () -> Unit
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // No content description, since the order number beside it carries the meaning.
                Icon(
                    imageVector = if (order.isDelivery) Icons.Default.LocalShipping
                    else Icons.Default.Restaurant,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colors.accentText
                )
                androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
                Text(
                    text = "#GAC-${order.orderNumber}",
                    color = colors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
            // Badge background and text colour come from the caller.
            Surface(shape = RoundedCornerShape(8.dp), color = badgeBg, content = {
                customerOrderBadgeContent(order, isNl, badgeFg)
            }
            )
        }
        androidx.compose.foundation.layout.Spacer(Modifier.height(6.dp))
        // Keeps the first 16 characters of createdAt and swaps the ISO-8601 "T" separator for a
        // space, so a value shaped like yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd HH:mm; take returns
        // shorter strings whole.
        Text(
            text = "${if (isNl) order.diningOption.labelNl else order.diningOption.labelEn} • ${
                order.createdAt.take(16).replace("T", " ")
            }",
            color = colors.textSecondary,
            fontSize = 12.sp
        )

        // The progress tracker and its spacing appear only while the status is active.
        if (order.status.isActive) {
            androidx.compose.foundation.layout.Spacer(Modifier.height(12.dp))
            OrderProgressTracker(order.status, order.isDelivery, isNl)
        }

        androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
        // Lists at most three items; with five items this shows three lines followed by "+2 more",
        // and an empty list shows nothing here.
        order.items.take(3).forEach { item ->
            Text(
                text = "${item.quantity}x ${item.name}",
                color = colors.textBody,
                fontSize = 13.sp
            )
        }
        if (order.items.size > 3) {
            Text(
                text = "+${order.items.size - 3} more",
                color = colors.textSecondary,
                fontSize = 11.sp
            )
        }
        androidx.compose.foundation.layout.Spacer(Modifier.height(12.dp))
        HorizontalDivider(color = colors.divider)
        androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // String.format uses the default locale, so 12.5 shows as "€12.50", or "€12,50" where
            // the locale uses a decimal comma.
            Text(
                text = String.format("€%.2f", order.total),
                color = colors.accentText,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The order id in the test tag keeps each card's receipt button distinct when
                // several cards are on screen.
                OutlinedButton(
                    onClick = onOpenReceipt,
                    modifier = Modifier
                        .height(42.dp)
                        .testTag("order_receipt_btn_${order.id}"),
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, colors.border),
                    content = {
                        receiptButtonContent(colors, isNl)
                    }
                )
                // Same height and corner shape as the receipt button so the two line up; the tag
                // also carries the order id.
                Button(
                    onClick = onReorder,
                    modifier = Modifier
                        .height(42.dp)
                        .testTag("order_reorder_btn_${order.id}"),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.ctaPrimary),
                    content = {
                        reorderButtonContent(colors, isNl)
                    }
                )
            }
        }
    }
}
