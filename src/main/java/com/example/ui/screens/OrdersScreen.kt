/*
 * Renders a customer's order history screen from the order lists and loading, error and UI state
 * that CustomerAccountViewModel exposes as flows, with a tab row that switches between the active,
 * completed and cancelled lists. Each order is drawn as a card in a lazy list. A receipt dialog is
 * opened by storing only the order's id, and the order is looked up again in the full list
 * whenever either changes, so the dialog shows the latest status and is hidden while no order with
 * that id is in the list. Reorders from a card or from the dialog both go to viewModel.reorder
 * together with the onOpenCart callback. The order subscription is requested when a signed-in user
 * appears and again from the error card's retry button. Every visible text is picked in Dutch or
 * English from a single boolean flag.
 */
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
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.Icon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.ui.theme.GacExtendedColors
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import com.example.model.CustomerOrder
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.model.OrderStatus
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material.icons.filled.Close
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow

@Composable
fun OrdersScreen(
    language: AppLanguage,
    viewModel: CustomerAccountViewModel,
    onOpenCart: () -> Unit,
    onBrowseMenu: () -> Unit
) {
    val colors = GacTheme.colors
    // Each flow is collected with collectAsStateWithLifecycle, which collects only while the
    // lifecycle is at least STARTED and keeps the last value in between.
    val user by viewModel.currentUser.collectAsStateWithLifecycle()
    val allOrders by viewModel.orders.collectAsStateWithLifecycle()
    val activeOrders by viewModel.activeOrders.collectAsStateWithLifecycle()
    val completedOrders by viewModel.completedOrders.collectAsStateWithLifecycle()
    val cancelledOrders by viewModel.cancelledOrders.collectAsStateWithLifecycle()
    val ordersLoading by viewModel.ordersLoading.collectAsStateWithLifecycle()
    val ordersError by viewModel.ordersError.collectAsStateWithLifecycle()
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // True only for AppLanguage.NL; any other language falls through to the English strings below.
    val isNl = language == AppLanguage.NL

    // Plain remember, not rememberSaveable, so the tab resets to ACTIVE when the activity is
    // recreated.
    var selectedTab by remember { mutableStateOf(OrderFilterTab.ACTIVE) }
    // Holds only the id, so the dialog can resolve a fresh copy of the order; null means no dialog
    // is requested.
    var receiptOrderId by remember { mutableStateOf<String?>(null) }

    // Resolve the receipt order from the live list so the dialog follows status updates.
    val liveReceiptOrder = remember(receiptOrderId, allOrders) {
        // firstOrNull gives null when the id is not in the current list, for example after a
        // refresh that drops that order, and then the dialog below is not drawn even though the id
        // stays set.
        receiptOrderId?.let { id -> allOrders.firstOrNull { it.id == id } }
    }

    // Keyed on the uid, so the effect reruns on sign-in (null to a uid) and on an account switch;
    // when the key becomes null the null check skips the call.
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

        // Signed-out users get only the sign-in card; no banner, error, tabs or list are drawn.
        if (user == null) {
            Card(
                modifier = Modifier.fillMaxWidth().border(1.dp, colors.border, RoundedCornerShape(18.dp)),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = colors.surface)
            ) {
                OrdersSignInContent(colors, isNl, viewModel)
            }
            // Returns from the Column content lambda only, so the composable keeps running and
            // still reaches the receipt dialog block after the Column.
            return@Column
        }

        // The banner card is shown only while uiState.reorderBanner is non-null, and the banner
        // string is displayed as given.
        uiState.reorderBanner?.let { banner ->
            Card(
                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = colors.statusActiveContainer)
            ) {
                Text(banner, modifier = Modifier.padding(12.dp), color = colors.textBody)
            }
        }

        // The error card shows the message as given, and its Retry button calls
        // ensureOrdersSubscribed again, the same call made on sign-in.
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
            // Each tab's count is the size of its own list, whatever tab is selected; with 2
            // active and 5 completed orders the labels read "Active (2)" and "Completed (5)". The
            // tab is passed into the click lambda, so a press only changes selectedTab.
            listOf(
                Triple(OrderFilterTab.ACTIVE, if (isNl) "Actief" else "Active", activeOrders.size),
                Triple(OrderFilterTab.COMPLETED, if (isNl) "Afgerond" else "Completed", completedOrders.size),
                Triple(OrderFilterTab.CANCELLED, if (isNl) "Geannuleerd" else "Cancelled", cancelledOrders.size)
            ).forEach { (t, label, count) ->
                val selected = selectedTab == t
                // weight(1f) splits the row equally among the three buttons; the lowercase tag
                // uses Locale.ROOT so it is "orders_tab_active" whatever the device locale is.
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
                    // The selected tab's text uses the background colour so it stands out on the
                    // accent fill; unselected text sits on a transparent container.
                    Text("$label ($count)", color = if (selected) colors.background else colors.textBody)
                }
            }
        }
        Spacer(Modifier.height(14.dp))

        // There is no else branch, so this when expression compiles only if these three cases
        // cover every OrderFilterTab value.
        val visibleOrders = when (selectedTab) {
            OrderFilterTab.ACTIVE -> activeOrders
            OrderFilterTab.COMPLETED -> completedOrders
            OrderFilterTab.CANCELLED -> cancelledOrders
        }

        // The spinner replaces the list only on a first load with no orders at all; a reload that
        // already has orders keeps the list on screen, and an empty tab during such a reload shows
        // the empty card instead.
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
                // Keys are order ids, so cards keep their identity when the list reorders;
                // LazyColumn throws on duplicate keys, so ids must be unique within one tab's
                // list.
                items(visibleOrders, key = { it.id }) { order ->
                    CustomerOrderCard(
                        order = order,
                        isNl = isNl,
                        onOpenReceipt = { receiptOrderId = order.id },
                        onReorder = { viewModel.reorder(order, onOpenCart) }
                    )
                }
            }
        }
    }

    // The dialog is driven by the resolved order, not by the id, so it shows status changes from
    // the live list as they arrive.
    liveReceiptOrder?.let { o ->
        OrderReceiptDialog(
            order = o,
            isNl = isNl,
            onDismiss = { receiptOrderId = null }
        ) {
            // The id is cleared before reorder runs, so the dialog is already dismissed when
            // onOpenCart may navigate away.
            receiptOrderId = null
            viewModel.reorder(o, onOpenCart)
        }
    }
}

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
        Icon(Icons.Default.ShoppingBag, null, tint = colors.accentText, modifier = Modifier.size(48.dp))
        Spacer(Modifier.height(10.dp))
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
        // A localized reason string is handed to openAuthSheet along with the request to open the
        // sheet.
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
    // Draws the banner at 12 sp with 12 dp padding; the ColumnScope receiver only limits where it
    // can be called from.
    Text(
        text = banner,
        color = colors.textPrimary,
        fontSize = 12.sp,
        modifier = Modifier.padding(12.dp),
    )
}

/**
 * Lays out the error text and a retry button in one row; the text takes weight(1f), so a long
 * message wraps while the button keeps its width. Retry here calls retryOrdersSubscription, and
 * the label colour depends on colors.isDark.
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
 * Writes the tab into the shared MutableState, which recomposes every reader of selectedTab.value.
 */
private fun FilterTabClick(
    tab: OrderFilterTab,
    selectedTab: MutableState<OrderFilterTab>
) {
    selectedTab.value = tab
}

/**
 * Chip label that shows the count in parentheses, and bold CTA-coloured text when selected.
 */
@Composable
private fun RowScope.FilterChipLabel(
    label: String,
    count: Int,
    selected: Boolean,
    colors: GacExtendedColors
) {
    Text(
        text = "$label ($count)",
        color = if (selected) colors.onCtaPrimary else colors.textBody,
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
    )
}

/**
 * Centered spinner with a syncing message, padded 28 dp on all sides.
 */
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
    // Opens its own padded Column even though it is called in a ColumnScope, so the 16 dp padding
    // applies to the whole card content.
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Delivery orders get the shipping icon, and every other dining option gets the
                // restaurant icon.
                Icon(
                    imageVector = if (order.isDelivery()) Icons.Default.LocalShipping
                    else Icons.Default.Restaurant,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colors.accentText
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "#GAC-${order.orderNumber}",
                    color = colors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
            // The badge colours come from the caller, CustomerOrderCard, which maps them from the
            // order status.
            Surface(shape = RoundedCornerShape(8.dp), color = badgeBg, content = {
                statusLabel(order, isNl, badgeFg)
            }
            )
        }
        Spacer(Modifier.height(6.dp))
        // take(16) keeps at most the first 16 characters; for a value shaped like
        // yyyy-MM-ddTHH:mm:ss that is up to the minutes, and the T turns into a space. A shorter
        // string is shown whole.
        Text(
            text = "${if (isNl) order.diningOption.labelNl else order.diningOption.labelEn} • ${
                order.createdAt.take(16).replace("T", " ")
            }",
            color = colors.textSecondary,
            fontSize = 12.sp
        )

        // Only statuses whose isActive is true get the progress tracker.
        if (order.status.isActive) {
            Spacer(Modifier.height(12.dp))
            OrderProgressTracker(order.status, order.isDelivery(), isNl)
        }

        Spacer(Modifier.height(10.dp))
        // The card lists at most three items; with 5 items it shows three lines and then "+2 more"
        // from the check below.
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
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(color = colors.divider)
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // String.format uses the default locale, so a total of 12.5 shows as €12.50, or €12,50
            // under a comma locale.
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
                // Both buttons carry the order id in their test tags, so tests can target one
                // card's buttons.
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

@Composable
fun statusLabel(order: CustomerOrder, isNl: Boolean, badgeFg: Color) {
    // The label depends on both the status and whether the order is a delivery.
    val label = order.status.label(isNl, order.isDelivery())
    Text(
        text = label,
        color = badgeFg,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(8.dp, 4.dp)
    )
}

@Composable
fun RowScope.receiptButtonContent(colors: GacExtendedColors, isNl: Boolean) {
    // A 16 dp icon plus a short label, placed in the button's RowScope.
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
fun RowScope.reorderButtonContent(colors: GacExtendedColors, isNl: Boolean) {
    // The same layout as the receipt content, coloured for the CTA container.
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

@Composable
private fun OrderProgressTracker(
    status: OrderStatus,
    isDelivery: Boolean,
    isNl: Boolean
) {
    val colors = GacTheme.colors
    // Remembered per isDelivery; delivery orders have six steps with OUT_FOR_DELIVERY, and other
    // orders have five.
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
    
    // indexOf returns -1 for a status not in the steps, such as OUT_FOR_DELIVERY on a pickup
    // order, and coerceAtLeast(0) then marks only the first step. PREPARING gives index 2, which
    // fills the first three circles.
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
                // Only reached circles get the check icon and a content description; the rest are
                // plain border-coloured dots.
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
                // A connector is filled only when both of its ends are reached: with currentIndex
                // 2, connectors 0 and 1 are accent and the rest use the border colour. weight(1f)
                // shares the leftover width among the connectors.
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
    // usePlatformDefaultWidth = false lifts the platform width cap, so the 92% width and 84%
    // height fractions take effect.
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
            OrderReceiptContent(order, isNl, colors, onDismiss, onReorder)
        }
    }
}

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
    // fillMaxSize fills the dialog surface, so the weighted middle section has a bounded height to
    // share.
    Column(modifier = Modifier.fillMaxSize().padding(20.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (isNl) "Kassabon #GAC-${order.orderNumber}" else "Receipt #GAC-${order.orderNumber}",
                color = extendedColors.textPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            // The close button calls the same onDismiss as a tap outside the dialog, which clears
            // the receipt id in OrdersScreen.
            IconButton(onClick = onDismiss, modifier = Modifier.size(48.dp)) { OrderReceiptCloseIcon(extendedColors) }
        }
        HorizontalDivider(color = extendedColors.divider)
        Spacer(modifier = Modifier.height(10.dp))

        // weight(1f) gives the scrollable details all the height left over, keeping the header and
        // the reorder button in view however many items there are.
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // Meta Info
            ReceiptMetaRow(label = "Status", value = order.status.label(isNl, order.isDelivery()))
            ReceiptMetaRow(label = "Type", value = if (isNl) order.diningOption.labelNl else order.diningOption.labelEn)
            ReceiptMetaRow(label = if (isNl) "Betaalmethode" else "Payment", value = if (isNl) order.paymentMethod.labelNl else order.paymentMethod.labelEn)
            ReceiptMetaRow(label = if (isNl) "Betaalstatus" else "Payment Status", value = if (isNl) order.paymentStatus.labelNl else order.paymentStatus.labelEn)
            // The address row appears only when the address is non-null and not blank.
            order.deliveryAddress?.takeIf { it.isNotBlank() }?.let { address ->
                ReceiptMetaRow(label = if (isNl) "Bezorgadres" else "Delivery Address", value = address)
            }

            Spacer(modifier = Modifier.height(12.dp))
            Text(if (isNl) "Artikelen" else "Items", color = extendedColors.accentText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            // Unlike the card, the receipt lists every item, each with its options joined by " • "
            // and its notes when present.
            order.items.forEach { item ->
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("${item.quantity}x ${item.name}", color = extendedColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        if (item.selectedOptions.isNotEmpty()) {
                            Text(item.selectedOptions.joinToString(" • "), color = extendedColors.accentText, fontSize = 11.sp)
                        }
                        if (item.notes.isNotBlank()) {
                            Text(item.notes, color = extendedColors.textSecondary, fontSize = 11.sp)
                        }
                    }
                    // Each price is formatted with the default locale, like the totals below.
                    Text("€%.2f".format(item.totalPrice), color = extendedColors.textBody, fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            HorizontalDivider(color = extendedColors.divider)
            Spacer(modifier = Modifier.height(8.dp))
            ReceiptMetaRow(label = if (isNl) "Subtotaal" else "Subtotal", value = "€%.2f".format(order.subtotal))
            // The delivery fee row is hidden when the fee is zero or below.
            if (order.deliveryFee > 0.0) {
                ReceiptMetaRow(label = if (isNl) "Bezorgkosten" else "Delivery Fee", value = "€%.2f".format(order.deliveryFee))
            }
            // The label names a fixed 9% rate; the amount is the stored order.vatBtwAmount and is
            // not computed here.
            ReceiptMetaRow(label = if (isNl) "Incl. BTW (9%)" else "Incl. VAT (9%)", value = "€%.2f".format(order.vatBtwAmount))
            Spacer(modifier = Modifier.height(4.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(if (isNl) "Totaal" else "Total", color = extendedColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("€%.2f".format(order.total), color = extendedColors.accentText, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            }
        }

        Spacer(modifier = Modifier.height(12.dp))
        // onReorder comes from OrdersScreen and clears the receipt id before calling
        // viewModel.reorder.
        Button(
            onClick = onReorder,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = extendedColors.ctaPrimary)
        ) { OrderReceiptReorderLabel(isNl = isNl, colors = extendedColors) }
    }
}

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

@Composable
private fun RowScope.OrderReceiptReorderLabel(isNl: Boolean, colors: GacExtendedColors) {
    // The label inside the CTA-coloured reorder button in the receipt.
    Text(if (isNl) "Bestel Deze Items Opnieuw" else "Reorder These Items", color = colors.onCtaPrimary, fontWeight = FontWeight.Bold)
}

@Composable
private fun ReceiptMetaRow(label: String, value: String) {
    val colors = GacTheme.colors
    // SpaceBetween pushes the label to the left edge and the value to the right; colours are read
    // from the theme, so callers pass only strings.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, color = colors.textSecondary, fontSize = 12.sp)
        Text(value, color = colors.textBody, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun EmptyOrdersContent(
    colors: GacExtendedColors,
    isNl: Boolean,
    onBrowseMenu: () -> Unit
) {
    // Centered empty-state column with an icon, a message and an outlined menu button that calls
    // onBrowseMenu.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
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
    // Adds one keyed card for each order; reorder clears the receipt id before calling
    // viewModel.reorder, the same order as in reorderFromReceipt.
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
    // Clearing first closes the receipt before onOpenCart may run inside reorder.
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
    // COMPLETED and CANCELLED get their own badge colours; every other status uses the CTA pair,
    // and statusFg below pairs with each background.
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
    val activeBorder = if (order.status.isActive) colors.accent.copy(alpha = 0.70f) else colors.border
    // The shape is passed to the card, and the border repeats the same 16 dp corners so the
    // outline follows the card edge.
    Card(
        colors = CardDefaults.cardColors(containerColor = colors.surface),
        shape = shape,
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, activeBorder, RoundedCornerShape(16.dp))
            .testTag("order_card_${order.id}"),
    ) {
        CustomerOrderCardContent(order, colors, isNl, statusBg, statusFg, onOpenReceipt, onReorder)
    }
}
