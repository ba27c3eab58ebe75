/*
 * Builds the home screen entirely from values and callbacks passed in, so it keeps no state of its
 * own beyond the scroll position. From top to bottom it shows a greeting, the update banner with a
 * dismiss or retry action, a card for an active order, and then either the closed-orders banner or
 * the store's open status. Buttons to the menu and the account come last. Every action goes to a
 * callback, and the update status decides which extra update button appears.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.AppLanguage
import com.example.model.CustomerOrder
import com.example.model.StoreCheckoutConfig
import com.example.ui.components.HomeUpdateBanner
import com.example.ui.components.OrdersClosedBanner
import com.example.ui.theme.GacTheme
import com.example.update.AppUpdateStatus
import com.example.update.AppUpdateUiState
import java.util.Locale

@Composable
fun HomeScreen(
    currentLanguage: AppLanguage,
    onOpenMenu: () -> Unit,
    onOpenOrders: () -> Unit,
    profileFirstName: String?,
    activeOrder: CustomerOrder?,
    onOpenAccount: () -> Unit,
    storeConfig: StoreCheckoutConfig,
    updateState: AppUpdateUiState,
    onCheckUpdate: () -> Unit,
    onDownloadUpdate: () -> Unit,
    onCancelDownload: () -> Unit,
    onInstallUpdate: () -> Unit,
    onDismissUpdate: () -> Unit
) {
    val colors = GacTheme.colors
    val isNl = currentLanguage == AppLanguage.NL
    val status = updateState.status

    Column(
        modifier = Modifier.fillMaxSize().background(colors.background).verticalScroll(rememberScrollState()).padding(vertical = 16.dp)
    ) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            // A null or blank first name falls back to the generic welcome; otherwise the name is
            // inserted as given, uppercased only in the fixed words.
            Text(
                text = profileFirstName?.takeIf { it.isNotBlank() }
                    ?.let { if (isNl) "HOI $it!" else "HI $it!" }
                    ?: if (isNl) "WELKOM!" else "WELCOME!",
                style = MaterialTheme.typography.displaySmall,
                color = colors.accentText,
                modifier = Modifier.testTag("home_greeting")
            )
            Text(
                if (isNl) "Vers bereid, klaar om af te halen of te bezorgen" else "Freshly made, ready for pickup or delivery",
                style = MaterialTheme.typography.bodyMedium,
                color = colors.textBody
            )
        }
        Spacer(Modifier.height(14.dp))

        // The banner shows itself only for an available, downloading or downloaded update; "Later"
        // drops a shown update back to idle, and a failed check can be repeated from here.
        HomeUpdateBanner(
            language = currentLanguage,
            state = updateState,
            onDownloadUpdate = onDownloadUpdate,
            onInstallUpdate = onInstallUpdate,
            onCancelDownload = onCancelDownload
        )
        // Dismiss is offered only for an available or ready-to-install update, and retry only
        // after an error. During a download, or in any other status, neither button appears.
        if (status is AppUpdateStatus.UpdateAvailable || status is AppUpdateStatus.ReadyToInstall) {
            TextButton(onClick = onDismissUpdate, modifier = Modifier.padding(horizontal = 8.dp).testTag("home_update_dismiss_button")) {
                Text(if (isNl) "Later" else "Not now", color = colors.accentText, fontSize = 12.sp)
            }
        } else if (status is AppUpdateStatus.Error) {
            TextButton(onClick = onCheckUpdate, modifier = Modifier.padding(horizontal = 8.dp).testTag("home_update_check_button")) {
                Text(if (isNl) "Opnieuw op updates controleren" else "Check for updates again", color = colors.accentText, fontSize = 12.sp)
            }
        }

        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Shown only when an active order is passed in; the whole card is clickable and opens
            // the orders screen.
            activeOrder?.let { order ->
                Card(
                    modifier = Modifier.fillMaxWidth()
                        .border(1.dp, colors.accent, RoundedCornerShape(16.dp))
                        .clickable(onClick = onOpenOrders)
                        .testTag("home_active_order_card"),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = colors.surface)
                ) {
                    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.AutoMirrored.Filled.ReceiptLong, contentDescription = null, tint = colors.accentText)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            // The order number follows a fixed #GAC- prefix, so number 42 reads
                            // "Active order #GAC-42".
                            Text(
                                (if (isNl) "Lopende bestelling #GAC-" else "Active order #GAC-") + order.orderNumber,
                                color = colors.textPrimary,
                                fontWeight = FontWeight.Bold
                            )
                            // label receives both the language and the delivery flag, so its
                            // wording can depend on each.
                            Text(order.status.label(isNl, order.isDelivery()), color = colors.textBody, fontSize = 13.sp)
                        }
                        Text(if (isNl) "Volgen" else "Track", color = colors.accentText, fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            // When orders are closed the banner takes the place of the status card, hiding wait
            // time, fulfilment options and address; the order button below stays enabled.
            if (!storeConfig.ordersOpen) {
                OrdersClosedBanner(isNl = isNl, message = storeConfig.resolvedClosedOrdersMessage(isNl))
            } else {
                Card(
                    modifier = Modifier.fillMaxWidth().border(1.dp, colors.border, RoundedCornerShape(16.dp)).testTag("home_store_status"),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = colors.surface)
                ) {
                    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
                        Icon(Icons.Default.Storefront, contentDescription = null, tint = colors.success)
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(if (isNl) "Nu open voor bestellingen" else "Open for orders", color = colors.textPrimary, fontWeight = FontWeight.Bold)
                            // The wait time is shown as configured, so a value of 20 reads "About
                            // 20 min wait".
                            Text(
                                if (isNl) "Wachttijd ca. ${storeConfig.estimatedWaitMinutes} min" else "About ${storeConfig.estimatedWaitMinutes} min wait",
                                color = colors.textBody,
                                fontSize = 13.sp
                            )
                            // Lists only the enabled ways of fulfilment; with both pickup and
                            // delivery off, the line is left out rather than shown empty.
                            val options = buildList {
                                if (storeConfig.pickupEnabled) add(if (isNl) "Afhalen" else "Pickup")
                                if (storeConfig.deliveryEnabled) {
                                    // Locale.US formatting gives a dot decimal, so a fee of 2.5
                                    // reads "Delivery (€2.50)".
                                    val fee = String.format(Locale.US, "€%.2f", storeConfig.deliveryFee)
                                    add(if (isNl) "Bezorgen ($fee)" else "Delivery ($fee)")
                                }
                            }
                            if (options.isNotEmpty()) Text(options.joinToString(" • "), color = colors.textBody, fontSize = 13.sp)
                            Text(storeConfig.address, color = colors.textSecondary, fontSize = 12.sp)
                        }
                    }
                }
            }

            // Only navigates through onOpenMenu; nothing here checks whether orders are open.
            Button(
                onClick = onOpenMenu,
                modifier = Modifier.fillMaxWidth().height(52.dp).testTag("home_order_now_button"),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.ctaPrimary)
            ) {
                Text(if (isNl) "Bestel nu" else "Order now", color = colors.onCtaPrimary, fontWeight = FontWeight.Bold)
            }
            // Opens the account through onOpenAccount; the first name in the greeting is the only
            // profile data this screen reads.
            OutlinedButton(
                onClick = onOpenAccount,
                modifier = Modifier.fillMaxWidth().height(48.dp).testTag("home_account_button"),
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, colors.accent)
            ) {
                Text(if (isNl) "Mijn account" else "My account", color = colors.textPrimary)
            }
        }
    }
}
