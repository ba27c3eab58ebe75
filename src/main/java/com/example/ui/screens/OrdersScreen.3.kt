package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.GacExtendedColors
import com.example.ui.viewmodel.CustomerAccountViewModel

/**
 * The ColumnScope receiver means this can only be called inside a Column.
 */
@Composable
private fun ColumnScope.OrdersErrorCard(
    colors: GacExtendedColors,
    errorMessage: String,
    viewModel: CustomerAccountViewModel,
    isNl: Boolean
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = errorMessage,
            color = colors.onErrorContainer,
            fontSize = 12.sp,
            modifier = Modifier.weight(1f)
        )
        Spacer(modifier = Modifier.width(8.dp))
        TextButton(
            modifier = Modifier.testTag("orders_retry_button"),
            onClick = { viewModel.retryOrdersSubscription() }
        ) {
            Text(
                if (isNl) "Opnieuw" else "Retry",
                color = if (colors.isDark) colors.accent else colors.error,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * This is not composable, so click lambdas can call it; writing the state recomposes every reader
 * of selectedTab.
 */
private fun FilterTabClick(
    tab: OrderFilterTab,
    selectedTab: MutableState<OrderFilterTab>
) {
    selectedTab.value = tab
}

@Composable
private fun RowScope.FilterChipLabel(
    label: String,
    count: Int,
    selected: Boolean,
    colors: GacExtendedColors
) {
    // The count is appended in parentheses, e.g. label "Open" with count 3 shows "Open (3)"; a
    // zero count still shows "(0)".
    Text(
        text = "$label ($count)",
        color = if (selected) colors.onCtaPrimary else colors.textBody,
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
    )
}

@Composable
private fun ColumnScope.SyncingOrdersCard(colors: GacExtendedColors, isNl: Boolean) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(
            color = colors.accent,
            strokeWidth = 2.5.dp
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = if (isNl) "Bestellingen live synchroniseren..." else "Syncing live orders...",
            color = colors.textBody,
            fontSize = 13.sp
        )
    }
}
