package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.model.CustomerOrder
import com.example.model.OrderStatus
import com.example.ui.theme.GacTheme

@Composable
private fun OrderProgressTracker(
    status: OrderStatus,
    isDelivery: Boolean,
    isNl: Boolean
) {
    val colors = GacTheme.colors
    // Keyed on isDelivery so the list is rebuilt only when the mode flips; delivery inserts
    // OUT_FOR_DELIVERY before COMPLETED.
    val steps = remember(isDelivery) {
        if (isDelivery) {
            listOf(
                OrderStatus.RECEIVED, OrderStatus.CONFIRMED, OrderStatus.PREPARING, 
                OrderStatus.READY_FOR_PICKUP, OrderStatus.OUT_FOR_DELIVERY, OrderStatus.COMPLETED
            )
        } else {
            listOf(
                OrderStatus.RECEIVED, OrderStatus.CONFIRMED, OrderStatus.PREPARING, 
                OrderStatus.READY_FOR_PICKUP, OrderStatus.COMPLETED
            )
        }
    }
    
    // indexOf gives -1 for a status not in steps, such as OUT_FOR_DELIVERY on a pickup order;
    // clamping to 0 then shows only RECEIVED as achieved.
    val currentIndex = steps.indexOf(status).coerceAtLeast(0)
    
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        steps.forEachIndexed { index, step ->
            val isAchieved = index <= currentIndex
            
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .background(
                        if (isAchieved) colors.accent else colors.border,
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Steps not yet reached draw a bare dot with no icon, so they carry no content
                // description.
                if (isAchieved) {
                    Icon(
                        imageVector = Icons.Default.CheckCircle,
                        contentDescription = step.label(isNl, isDelivery),
                        modifier = Modifier.size(14.dp),
                        tint = colors.onCtaPrimary
                    )
                }
            }
            
            // Connector line between consecutive steps
            if (index < steps.lastIndex) {
                // Strict less-than colors a connector only when both of its ends are achieved;
                // weight(1f) splits the leftover width equally, e.g. four connectors for five
                // pickup steps.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(3.dp)
                        .background(
                            if (index < currentIndex) colors.accent else colors.border
                        )
                )
            }
        }
    }
}

@Composable
private fun OrderReceiptDialog(
    order: CustomerOrder,
    isNl: Boolean,
    onDismiss: () -> Unit,
    onReorder: () -> Unit
) {
    val colors = GacTheme.colors
    // Without usePlatformDefaultWidth = false the 0.92 width fraction would be capped by the
    // platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .fillMaxHeight(0.84f)
                .border(1.5.dp, colors.accent, RoundedCornerShape(22.dp)),
            shape = RoundedCornerShape(22.dp),
            color = colors.surface
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                // This does not call onDismiss, so closing the dialog after reordering is left to
                // onReorder.
                TextButton(onClick = onReorder) {
                    Text(if (isNl) "Opnieuw bestellen" else "Reorder", color = colors.accent)
                }
                TextButton(onClick = onDismiss) {
                    Text(if (isNl) "Sluiten" else "Close", color = colors.accent)
                }
            }
        }
    }
}
