/*
 * Shows the shopping cart as a modal bottom sheet. It collects the cart, dining option, store
 * settings, signed-in user and account UI state, lists each cart line, and shows subtotal,
 * delivery fee and total read from OrderRepository. Quantity changes, removals and line edits
 * write straight to OrderRepository, and the collected cartItems flow then recomposes the sheet.
 * Tapping a line stores it in editingItem, which opens ProductDetailDialog beside the sheet until
 * that dialog is dismissed. Checkout always closes the sheet first and then either starts checkout
 * or asks the account view model to open sign-in.
 */
package com.example.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.OrderRepository
import com.example.model.AppLanguage
import com.example.model.CartItem
import com.example.ui.theme.GacTheme
import com.example.ui.viewmodel.CustomerAccountViewModel
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CartBottomSheet(
    language: AppLanguage,
    accountViewModel: CustomerAccountViewModel,
    onDismiss: () -> Unit,
    onCheckout: () -> Unit
) {
    val colors = GacTheme.colors
    val isNl = language == AppLanguage.NL
    val cartItems by OrderRepository.cartItems.collectAsState()
    val diningOption by OrderRepository.diningOption.collectAsState()
    val storeConfig by accountViewModel.storeConfig.collectAsState()
    val user by accountViewModel.currentUser.collectAsState()
    val uiState by accountViewModel.uiState.collectAsState()
    // This is held only by remember, so an open edit is lost if this composable leaves
    // composition; null means no dialog is shown.
    var editingItem by remember { mutableStateOf<CartItem?>(null) }

    // Swiping the sheet away or tapping outside it calls the same onDismiss as the close button.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.surface) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (isNl) "JOUW BESTELLING" else "YOUR ORDER",
                    style = MaterialTheme.typography.titleLarge,
                    color = colors.accentText,
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = onDismiss, modifier = Modifier.testTag("cart_close_button")) {
                    Icon(Icons.Default.Close, contentDescription = if (isNl) "Sluiten" else "Close", tint = colors.textSecondary)
                }
            }
            // When ordering is closed, a compact banner explains why, and the checkout button
            // below is disabled for the same condition.
            if (!storeConfig.ordersOpen) {
                OrdersClosedBanner(isNl = isNl, message = storeConfig.resolvedClosedOrdersMessage(isNl), compact = true)
                Spacer(Modifier.height(10.dp))
            }
            // Shown only while the view model holds a reorder banner message.
            uiState.reorderBanner?.let { banner ->
                Card(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp).testTag("cart_reorder_banner"),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = colors.statusActiveContainer)
                ) {
                    Text(banner, modifier = Modifier.padding(12.dp), color = colors.statusActiveText, fontSize = 13.sp)
                }
            }

            // An empty cart shows just this message. return@Column ends the Column content here,
            // so no list, totals or checkout button are composed.
            if (cartItems.isEmpty()) {
                Text(
                    if (isNl) "Je winkelmandje is leeg." else "Your cart is empty.",
                    color = colors.textBody,
                    modifier = Modifier.padding(vertical = 24.dp).testTag("cart_empty_message")
                )
                return@Column
            }

            // The list is capped at 380dp and scrolls within that height, so the totals and
            // checkout button stay visible below it. Keys are the cart line ids, which must be
            // unique within the list or LazyColumn throws.
            LazyColumn(modifier = Modifier.heightIn(max = 380.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(cartItems, key = { it.lineId }) { item ->
                    CartLine(item, isNl, onEdit = { editingItem = item })
                }
            }

            Spacer(Modifier.height(12.dp))
            // The fee and totals come from OrderRepository, given the store's configured delivery
            // fee. When getDeliveryFee returns 0.0, only the Subtotal and Total rows are shown.
            val fee = OrderRepository.getDeliveryFee(storeConfig.deliveryFee)
            CartTotalRow(if (isNl) "Subtotaal" else "Subtotal", OrderRepository.getSubtotal(), bold = false)
            if (fee > 0.0) CartTotalRow(if (isNl) "Bezorgkosten" else "Delivery fee", fee, bold = false)
            CartTotalRow(if (isNl) "Totaal" else "Total", OrderRepository.getOrderTotal(storeConfig.deliveryFee), bold = true)
            // The 9% rate is fixed text here and is not calculated from the totals.
            Text(
                if (isNl) "Incl. 9% btw • ${diningOption.labelNl}" else "Incl. 9% VAT • ${diningOption.labelEn}",
                color = colors.textSecondary,
                fontSize = 12.sp
            )
            Spacer(Modifier.height(12.dp))
            // A signed-out customer signs in first; the view model reopens this sheet afterwards.
            Button(
                onClick = {
                    onDismiss()
                    if (user == null) {
                        accountViewModel.openAuthSheet(
                            if (isNl) "Log in om je bestelling af te ronden." else "Sign in to complete your order.",
                            openCartAfterAuth = true
                        )
                    } else {
                        onCheckout()
                    }
                },
                enabled = storeConfig.ordersOpen,
                modifier = Modifier.fillMaxWidth().height(52.dp).testTag("cart_checkout_button"),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.ctaPrimary,
                    disabledContainerColor = colors.ctaDisabled
                )
            ) {
                // The text colour is set by hand and follows ordersOpen, the same condition that
                // enables the button.
                Text(
                    if (isNl) "Afrekenen" else "Checkout",
                    color = if (storeConfig.ordersOpen) colors.onCtaPrimary else colors.onCtaDisabled,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }

    // The dialog opens in edit mode for the chosen line and saves through updateCartItem with that
    // line's lineId; closing it clears editingItem.
    editingItem?.let { item ->
        ProductDetailDialog(
            product = item.product,
            language = language,
            editingCartItem = item,
            onDismiss = { editingItem = null },
            onSaveSelection = { quantity, addons, notes -> OrderRepository.updateCartItem(item.lineId, quantity, addons, notes) }
        )
    }
}

/**
 * Builds one tappable card per cart line; a tap anywhere outside the icon buttons calls onEdit.
 * The minus and plus buttons pass the current quantity minus or plus one to
 * OrderRepository.updateQuantity, so a quantity of 2 becomes 1 or 3.
 */
@Composable
private fun CartLine(item: CartItem, isNl: Boolean, onEdit: () -> Unit) {
    val colors = GacTheme.colors
    Card(
        modifier = Modifier.fillMaxWidth()
            .border(1.dp, colors.border, RoundedCornerShape(12.dp))
            .clickable(onClick = onEdit)
            .testTag("cart_item_${item.product.id}"),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = colors.surfaceSecondary)
    ) {
        Row(Modifier.padding(start = 12.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(item.product.displayName(isNl), color = colors.textPrimary, fontWeight = FontWeight.SemiBold)
                // Option labels and notes each appear only when present, and notes are shown in
                // quotes.
                if (item.selectedOptionLabels.isNotEmpty()) {
                    Text(item.selectedOptionLabels.joinToString(", "), color = colors.textBody, fontSize = 12.sp)
                }
                if (item.notes.isNotBlank()) {
                    Text("“${item.notes}”", color = colors.textSecondary, fontSize = 12.sp)
                }
                // Locale.US keeps a dot as the decimal separator; for example, 7.5 is shown as
                // €7.50.
                Text(String.format(Locale.US, "€%.2f", item.totalPrice), color = colors.accentText, fontWeight = FontWeight.Bold)
            }
            IconButton(onClick = { OrderRepository.updateQuantity(item, item.quantity - 1) }, modifier = Modifier.testTag("cart_decrease_${item.product.id}")) {
                Icon(Icons.Default.Remove, contentDescription = if (isNl) "Minder" else "Decrease", tint = colors.textPrimary)
            }
            Text("${item.quantity}", color = colors.textPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("cart_quantity_${item.product.id}"))
            IconButton(onClick = { OrderRepository.updateQuantity(item, item.quantity + 1) }, modifier = Modifier.testTag("cart_increase_${item.product.id}")) {
                Icon(Icons.Default.Add, contentDescription = if (isNl) "Meer" else "Increase", tint = colors.textPrimary)
            }
            IconButton(onClick = { OrderRepository.removeItem(item) }, modifier = Modifier.testTag("cart_remove_${item.product.id}")) {
                Icon(Icons.Default.Delete, contentDescription = if (isNl) "Verwijderen" else "Remove", tint = colors.error)
            }
        }
    }
}

/**
 * Shows one label and amount row. bold makes both texts bold and gives the label the primary text
 * colour. Amounts are rounded to two decimals; for example, 3.456 becomes €3.46.
 */
@Composable
private fun CartTotalRow(label: String, amount: Double, bold: Boolean) {
    val colors = GacTheme.colors
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, color = if (bold) colors.textPrimary else colors.textBody, fontWeight = if (bold) FontWeight.Bold else null, modifier = Modifier.weight(1f))
        Text(String.format(Locale.US, "€%.2f", amount), color = colors.textPrimary, fontWeight = if (bold) FontWeight.Bold else null)
    }
}
