package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.model.AppLanguage
import com.example.ui.theme.GacTheme
import com.example.ui.viewmodel.CustomerAccountViewModel
import java.util.Locale

@Composable
fun OrdersScreen(
    language: AppLanguage,
    viewModel: CustomerAccountViewModel,
    onOpenCart: () -> Unit,
    onBrowseMenu: () -> Unit
) {
    val colors = GacTheme.colors
    val user by viewModel.currentUser.collectAsStateWithLifecycle()
    val allOrders by viewModel.orders.collectAsStateWithLifecycle()
    val activeOrders by viewModel.activeOrders.collectAsStateWithLifecycle()
    val completedOrders by viewModel.completedOrders.collectAsStateWithLifecycle()
    val cancelledOrders by viewModel.cancelledOrders.collectAsStateWithLifecycle()
    val ordersLoading by viewModel.ordersLoading.collectAsStateWithLifecycle()
    val ordersError by viewModel.ordersError.collectAsStateWithLifecycle()
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Any language other than NL gets the English texts.
    val isNl = language == AppLanguage.NL

    // Kept across recompositions with remember, not rememberSaveable. It resets to ACTIVE when the
    // state is recreated.
    var selectedTab by remember { mutableStateOf(OrderFilterTab.ACTIVE) }
    var receiptOrderId by remember { mutableStateOf<String?>(null) }

    // Resolve the receipt order from the live list so the dialog follows status updates.
    val liveReceiptOrder = remember(receiptOrderId, allOrders) {
        // Null when no order with this id is in the live list, which hides the receipt dialog.
        receiptOrderId?.let { id -> allOrders.firstOrNull { it.id == id } }
    }

    // Keyed on the uid, so this runs again whenever the signed-in account changes. It only
    // subscribes while someone is signed in.
    LaunchedEffect(user?.uid) {
        if (user != null) {
            viewModel.ensureOrdersSubscribed()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(colors.background).padding(16.dp)
    ) {
        Text(
            if (isNl) "MIJN BESTELLINGEN" else "MY ORDERS",
            color = colors.accentText,
            style = MaterialTheme.typography.displaySmall
        )
        Text(
            if (isNl) "Live status, bonnen & snel opnieuw bestellen" else "Live tracking, receipts & 1-tap reorder",
            color = colors.textBody,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(14.dp))

        if (user == null) {
            Card(
                modifier = Modifier.fillMaxWidth().border(1.dp, colors.border, RoundedCornerShape(18.dp)),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = colors.surface)
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text(
                        if (isNl) "Log in met je telefoon om je bestellingen te zien." else "Sign in via phone to see your orders.",
                        color = colors.textBody
                    )
                }
            }
            // This leaves only the Column lambda. The receipt dialog below the Column is still
            // composed.
            return@Column
        }

        uiState.reorderBanner?.let { banner ->
            Card(
                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = colors.statusActiveContainer)
            ) {
                Text(banner, modifier = Modifier.padding(12.dp), color = colors.textBody)
            }
        }

        ordersError?.let { error ->
            Card(
                modifier = Modifier.fillMaxWidth()
                    .padding(bottom = 12.dp)
                    .border(1.dp, colors.error, RoundedCornerShape(12.dp))
                    .testTag("orders_error_card"),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = colors.errorContainer)
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text(error, color = colors.error)
                    Spacer(Modifier.height(8.dp))
                    // Retry uses the same subscribe call as the first load.
                    Button(onClick = { viewModel.ensureOrdersSubscribed() }) {
                        Text(if (isNl) "Opnieuw proberen" else "Retry")
                    }
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth()
                .background(colors.surface, RoundedCornerShape(12.dp))
                .border(1.dp, colors.border, RoundedCornerShape(12.dp))
                .padding(4.dp)
        ) {
            // Each count comes from its own list, so all three stay current whichever tab is
            // selected.
            listOf(
                Triple(OrderFilterTab.ACTIVE, if (isNl) "Actief" else "Active", activeOrders.size),
                Triple(OrderFilterTab.COMPLETED, if (isNl) "Afgerond" else "Completed", completedOrders.size),
                Triple(OrderFilterTab.CANCELLED, if (isNl) "Geannuleerd" else "Cancelled", cancelledOrders.size)
            ).forEach { (t, label, count) ->
                val selected = selectedTab == t
                Button(
                    onClick = { selectedTab = t },
                    modifier = Modifier.weight(1f)
                        .height(40.dp)
                        .testTag("orders_tab_" + t.name.lowercase(Locale.ROOT)),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (selected) colors.accent else Color.Transparent
                    ),
                    contentPadding = PaddingValues(horizontal = 6.dp)
                ) {
                    Text("$label ($count)", color = if (selected) colors.background else colors.textBody)
                }
            }
        }
        Spacer(Modifier.height(14.dp))

        // Exhaustive over the enum, so adding a tab value fails to compile until it is mapped
        // here.
        val visibleOrders = when (selectedTab) {
            OrderFilterTab.ACTIVE -> activeOrders
            OrderFilterTab.COMPLETED -> completedOrders
            OrderFilterTab.CANCELLED -> cancelledOrders
        }

        // The spinner shows only when nothing has loaded yet. During a later refresh the current
        // orders stay visible.
        if (ordersLoading && allOrders.isEmpty()) {
            Card(
                modifier = Modifier.fillMaxWidth()
                    .border(1.dp, colors.border, RoundedCornerShape(16.dp))
                    .testTag("orders_loading_card"),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = colors.surface)
            ) {
                Row(
                    modifier = Modifier.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    CircularProgressIndicator(color = colors.accent)
                    Text(if (isNl) "Bestellingen laden…" else "Loading orders…", color = colors.textBody)
                }
            }
        } else if (visibleOrders.isEmpty()) {
            Card(
                modifier = Modifier.fillMaxWidth().border(1.dp, colors.border, RoundedCornerShape(16.dp)),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = colors.surface)
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text(if (isNl) "Geen bestellingen in dit tabblad." else "No orders in this tab.", color = colors.textBody)
                    Spacer(Modifier.height(8.dp))
                    Button(onClick = onBrowseMenu) {
                        Text(if (isNl) "Bekijk menu" else "Browse menu")
                    }
                }
            }
        } else {
            LazyColumn(
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keying by id keeps each card's item state tied to its order when the list
                // updates. Lazy lists reject duplicate keys, so ids must be unique within a tab.
                items(visibleOrders, key = { it.id }) { order ->
                    OrderCardV2(
                        order = order,
                        isNl = isNl,
                        onClick = { receiptOrderId = order.id },
                        onReorder = {
                            viewModel.reorder(order)
                            onOpenCart()
                        }
                    )
                }
            }
        }
    }

    // The dialog sits outside the Column, so it is not affected by the early return or by which
    // tab is selected.
    liveReceiptOrder?.let { o ->
        OrderReceiptDialog(
            order = o,
            isNl = isNl,
            onDismiss = { receiptOrderId = null }
        ) {
            // Clear the dialog before navigating so it does not stay open over the cart.
            viewModel.reorder(o)
            receiptOrderId = null
            onOpenCart()
        }
    }
}
