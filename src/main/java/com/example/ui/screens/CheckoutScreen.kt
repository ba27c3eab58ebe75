/*
 * Renders the checkout form for the shared cart and turns it into an order through the view model.
 * Cart items and the dining option live in OrderRepository and are read as state, while name,
 * phone, payment, notes, the chosen address and the last failure are local to the composition.
 * Each recomposition works out the allowed dining options, the delivery address and whether the
 * form is complete. The place-order button launches placeOrder in a coroutine and either hands off
 * to onOrderPlaced or keeps the failure for the error card. SectionCard, ChoiceChip and
 * AddressFields are internal, so other screens in the package can build the same cards, chips and
 * address fields.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.CartValidationException
import com.example.data.OrderRepository
import com.example.model.AppLanguage
import com.example.model.DiningOption
import com.example.model.PaymentMethod
import com.example.model.SavedAddress
import com.example.ui.components.OrdersClosedBanner
import com.example.ui.theme.GacTheme
import com.example.ui.viewmodel.CustomerAccountViewModel
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The checkout form for the current cart. onOrderPlaced runs once the order is stored; the caller
 * clears the cart and shows the orders.
 */
@Composable
fun CheckoutScreen(
    currentLanguage: AppLanguage,
    viewModel: CustomerAccountViewModel,
    onOrderPlaced: () -> Unit
) {
    val colors = GacTheme.colors
    val isNl = currentLanguage == AppLanguage.NL
    val scope = rememberCoroutineScope()
    // Collected as state, so adding, repricing or removing items anywhere, including through the
    // update-cart action below, recomposes the form and its totals.
    val cartItems by OrderRepository.cartItems.collectAsState()
    val diningOption by OrderRepository.diningOption.collectAsState()
    val storeConfig by viewModel.storeConfig.collectAsState()
    val profile by viewModel.profile.collectAsState()
    val addresses by viewModel.addresses.collectAsState()
    val uiState by viewModel.uiState.collectAsState()

    // Keyed on the profile uid, so typed edits survive recomposition but a different or newly
    // loaded profile resets the field. For example, blank first and last names give " ", which
    // trims to blank, so displayName is used instead; with no profile the name starts empty.
    var name by remember(profile?.uid) { mutableStateOf(profile?.let { "${it.firstName} ${it.lastName}".trim().ifBlank { it.displayName } }.orEmpty()) }
    var phone by remember(profile?.uid) { mutableStateOf(profile?.phone.orEmpty()) }
    // Payment, notes, the new address and the save flag are remembered without a key, so they keep
    // their values only while the screen stays in composition.
    var paymentMethod by remember { mutableStateOf(PaymentMethod.PAY_ON_PICKUP) }
    var kitchenNotes by remember { mutableStateOf("") }
    // A blank id stands for the new address typed below.
    var selectedAddressId by remember(addresses) { mutableStateOf(addresses.firstOrNull { it.isDefault }?.id ?: addresses.firstOrNull()?.id ?: "") }
    // The selection above is keyed on the address list, so whenever the list changes it falls back
    // to the default address, then the first one, then blank. newAddress starts as an empty
    // SavedAddress and is read only while the selection is blank.
    var newAddress by remember { mutableStateOf(SavedAddress()) }
    var saveNewAddress by remember { mutableStateOf(true) }
    // Holds the exception from the last placeOrder call; it is cleared when a new attempt starts
    // or when the cart is updated from the error card.
    var failure by remember { mutableStateOf<Throwable?>(null) }

    // Dine-in is always allowed, so this list is never empty and first() in the effect below
    // always finds an element; takeaway and delivery follow the store's pickup and delivery
    // switches.
    val allowedOptions = DiningOption.entries.filter {
        when (it) {
            DiningOption.TAKEAWAY -> storeConfig.pickupEnabled
            DiningOption.DELIVERY -> storeConfig.deliveryEnabled
            DiningOption.DINE_IN -> true
        }
    }
    // Keyed on the list's contents, so the effect reruns when the store config turns an option on
    // or off. A dining option that is no longer offered is replaced in the repository by the first
    // allowed entry in enum order.
    LaunchedEffect(allowedOptions) {
        if (diningOption !in allowedOptions) OrderRepository.setDiningOption(allowedOptions.first())
    }
    // Only delivery needs an address: the saved address whose id is selected, else the typed new
    // address when the selection is blank, else null.
    val deliveryAddress = if (diningOption != DiningOption.DELIVERY) null
    else addresses.firstOrNull { it.id == selectedAddressId } ?: newAddress.takeIf { selectedAddressId.isBlank() }
    // A null delivery address fails the == true test, so delivery without a usable address keeps
    // the button disabled.
    val formValid = name.isNotBlank() && phone.isNotBlank() && cartItems.isNotEmpty() &&
        (diningOption != DiningOption.DELIVERY || deliveryAddress?.isValidForDelivery() == true)

    Column(modifier = Modifier.fillMaxSize().background(colors.background).verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text(if (isNl) "AFREKENEN" else "CHECKOUT", style = MaterialTheme.typography.displaySmall, color = colors.accentText)
        Spacer(Modifier.height(12.dp))
        // The banner only informs: it neither hides the form nor disables the button.
        if (!storeConfig.ordersOpen) {
            OrdersClosedBanner(isNl = isNl, message = storeConfig.resolvedClosedOrdersMessage(isNl))
            Spacer(Modifier.height(12.dp))
        }
        // An empty cart ends the column early, so no sections and no place-order button are
        // composed.
        if (cartItems.isEmpty()) {
            Text(if (isNl) "Je winkelmandje is leeg." else "Your cart is empty.", color = colors.textBody)
            return@Column
        }

        SectionCard(if (isNl) "Jouw gegevens" else "Your details") {
            OutlinedTextField(name, { name = it }, label = { Text(if (isNl) "Naam *" else "Name *") }, singleLine = true,
                colors = gacTextFieldColors(), modifier = Modifier.fillMaxWidth().testTag("checkout_name_input"))
            OutlinedTextField(phone, { phone = it }, label = { Text(if (isNl) "Telefoon *" else "Phone *") }, singleLine = true,
                colors = gacTextFieldColors(), modifier = Modifier.fillMaxWidth().testTag("checkout_phone_input"))
        }

        SectionCard(if (isNl) "Hoe wil je eten?" else "How would you like it?") {
            // Only allowed options get a chip. Tapping one writes the choice to the repository,
            // and the new value comes back through diningOption.
            allowedOptions.forEach { option ->
                ChoiceChip(if (isNl) option.labelNl else option.labelEn, diningOption == option, "checkout_dining_${option.fulfillmentKey}") {
                    OrderRepository.setDiningOption(option)
                }
            }
        }

        if (diningOption == DiningOption.DELIVERY) {
            SectionCard(if (isNl) "Bezorgadres" else "Delivery address") {
                addresses.forEach { address ->
                    ChoiceChip(address.label.ifBlank { address.formattedLine() }, selectedAddressId == address.id, "checkout_address_${address.id}") {
                        selectedAddressId = address.id
                    }
                }
                // This chip selects the new address by clearing the id; the address fields and the
                // save checkbox appear only while it is selected.
                ChoiceChip(if (isNl) "Nieuw adres" else "New address", selectedAddressId.isBlank(), "checkout_new_address") { selectedAddressId = "" }
                if (selectedAddressId.isBlank()) {
                    // AddressFields keeps no state of its own, so each edit must replace
                    // newAddress with the updated copy or the typed text would not show.
                    AddressFields(newAddress, isNl, "checkout") { newAddress = it }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The flag is passed to placeOrder as it stands, including when a saved
                        // address is picked.
                        Checkbox(saveNewAddress, { saveNewAddress = it }, modifier = Modifier.testTag("checkout_save_address_checkbox"))
                        Text(if (isNl) "Adres bewaren voor later" else "Save this address", color = colors.textBody, fontSize = 13.sp)
                    }
                }
            }
        }

        SectionCard(if (isNl) "Betaling" else "Payment") {
            // Every PaymentMethod entry is offered; the selection starts at PAY_ON_PICKUP.
            PaymentMethod.entries.forEach { method ->
                ChoiceChip(if (isNl) method.labelNl else method.labelEn, paymentMethod == method, "checkout_payment_${method.code}") { paymentMethod = method }
            }
        }

        SectionCard(if (isNl) "Opmerking voor de keuken" else "Kitchen notes") {
            OutlinedTextField(kitchenNotes, { kitchenNotes = it }, colors = gacTextFieldColors(),
                modifier = Modifier.fillMaxWidth().testTag("checkout_notes_input"))
        }

        // Fee and total are recomputed from the repository on every recomposition using the
        // store's configured fee; the fee line below appears only when the fee is above zero.
        val fee = OrderRepository.getDeliveryFee(storeConfig.deliveryFee)
        val total = OrderRepository.getOrderTotal(storeConfig.deliveryFee)
        SectionCard(if (isNl) "Totaal" else "Total") {
            TotalLine(if (isNl) "Subtotaal" else "Subtotal", OrderRepository.getSubtotal())
            if (fee > 0.0) TotalLine(if (isNl) "Bezorgkosten" else "Delivery fee", fee)
            // getBtwAmount is given the total, delivery fee included, rather than the subtotal.
            TotalLine(if (isNl) "Incl. 9% btw" else "Incl. 9% VAT", OrderRepository.getBtwAmount(total))
            TotalLine(if (isNl) "Te betalen" else "To pay", total, bold = true)
        }

        // The view model puts a closed store and other failures into authError; a cart that fails
        // validation comes back only as the exception, together with the way to bring the cart up
        // to date.
        (uiState.authError ?: failure?.message)?.let { message ->
            Card(
                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp).border(1.dp, colors.error, RoundedCornerShape(12.dp)),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = colors.errorContainer)
            ) {
                Column(Modifier.padding(12.dp)) {
                    // When both are set, authError is shown in place of the failure's own message.
                    Text(message, color = colors.onErrorContainer, modifier = Modifier.testTag("checkout_error_message"))
                    // The update action depends on the type of the stored failure, not on which
                    // message is displayed.
                    if (failure is CartValidationException) {
                        // Live prices are applied before unavailable items and add-ons are
                        // removed; clearing failure then hides the card unless authError is still
                        // set.
                        TextButton(onClick = {
                            OrderRepository.applyLivePricesToCart()
                            OrderRepository.removeUnavailableItemsAndAddons()
                            failure = null
                        }, modifier = Modifier.testTag("checkout_update_cart_button")) {
                            Text(if (isNl) "Winkelmandje bijwerken" else "Update cart", color = colors.accentText)
                        }
                    }
                }
            }
        }

        // Clearing failure before launching removes the old error while the new attempt runs. On
        // success the caller takes over; on failure the exception feeds the error card.
        Button(
            onClick = {
                failure = null
                scope.launch {
                    // deliveryAddress is null for every option other than delivery; all arguments
                    // are the values captured in the recomposition that built this click handler.
                    viewModel.placeOrder(
                        customerName = name,
                        customerPhone = phone,
                        diningOption = diningOption,
                        deliveryAddress = deliveryAddress,
                        saveNewAddress = saveNewAddress,
                        paymentMethod = paymentMethod,
                        kitchenNotes = kitchenNotes
                    ).onSuccess { onOrderPlaced() }.onFailure { failure = it }
                }
            },
            enabled = formValid && !uiState.loading,
            modifier = Modifier.fillMaxWidth().height(52.dp).testTag("checkout_place_order_button"),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = colors.ctaPrimary, disabledContainerColor = colors.ctaDisabled)
        ) {
            // While the view model reports loading, the button is disabled and shows a spinner
            // instead of the label.
            if (uiState.loading) {
                CircularProgressIndicator(color = colors.onCtaPrimary, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
            } else {
                // Locale.US keeps a dot as the decimal separator, so a total of 23.5 is shown as
                // €23.50.
                Text(
                    (if (isNl) "Bestelling plaatsen • " else "Place order • ") + String.format(Locale.US, "€%.2f", total),
                    color = if (formValid) colors.onCtaPrimary else colors.onCtaDisabled,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Wraps the content in a bordered surface card under a bold title. Children are spaced 6 dp apart,
 * and each card leaves 12 dp below it, so stacked cards need no spacers.
 */
@Composable
internal fun SectionCard(title: String, content: @Composable () -> Unit) {
    val colors = GacTheme.colors
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp).border(1.dp, colors.border, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = colors.surface)
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = colors.textPrimary, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

/**
 * A themed FilterChip. The caller controls selection entirely through selected and onClick, and
 * tag becomes the test tag.
 */
@Composable
internal fun ChoiceChip(label: String, selected: Boolean, tag: String, onClick: () -> Unit) {
    val colors = GacTheme.colors
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, fontSize = 13.sp) },
        modifier = Modifier.testTag(tag),
        colors = FilterChipDefaults.filterChipColors(
            containerColor = colors.surfaceNested,
            labelColor = colors.textBody,
            selectedContainerColor = colors.accent,
            selectedLabelColor = colors.accentOnColor
        )
    )
}

/**
 * The label takes the remaining width through weight, which pushes the amount to the right edge.
 * Amounts get two decimals in Locale.US, and bold marks the grand total.
 */
@Composable
private fun TotalLine(label: String, amount: Double, bold: Boolean = false) {
    val colors = GacTheme.colors
    Row(Modifier.fillMaxWidth()) {
        Text(label, color = colors.textBody, fontWeight = if (bold) FontWeight.Bold else null, modifier = Modifier.weight(1f))
        Text(String.format(Locale.US, "€%.2f", amount), color = colors.textPrimary, fontWeight = if (bold) FontWeight.Bold else null)
    }
}

/** The street, house number, postal code and city fields of an address; the account screen uses them too. */
@Composable
internal fun AddressFields(address: SavedAddress, isNl: Boolean, tagPrefix: String, onChange: (SavedAddress) -> Unit) {
    // Each edit hands onChange a copy of the address with one field changed, so the caller must
    // store it. tagPrefix keeps test tags distinct on each screen that uses these fields.
    val fieldColors = gacTextFieldColors()
    // Street gets twice the width of the house number.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(address.street, { onChange(address.copy(street = it)) }, label = { Text(if (isNl) "Straat" else "Street") },
            singleLine = true, colors = fieldColors, modifier = Modifier.weight(2f).testTag("${tagPrefix}_street_input"))
        OutlinedTextField(address.houseNumber, { onChange(address.copy(houseNumber = it)) }, label = { Text(if (isNl) "Nr." else "No.") },
            singleLine = true, colors = fieldColors, modifier = Modifier.weight(1f).testTag("${tagPrefix}_house_number_input"))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(address.postalCode, { onChange(address.copy(postalCode = it)) }, label = { Text(if (isNl) "Postcode" else "Postal code") },
            singleLine = true, colors = fieldColors, modifier = Modifier.weight(1f).testTag("${tagPrefix}_postal_code_input"))
        OutlinedTextField(address.city, { onChange(address.copy(city = it)) }, label = { Text(if (isNl) "Plaats" else "City") },
            singleLine = true, colors = fieldColors, modifier = Modifier.weight(1f).testTag("${tagPrefix}_city_input"))
    }
}
