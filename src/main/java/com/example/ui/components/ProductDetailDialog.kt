/*
 * Renders a modal dialog where the user configures one product, either to add it to the order or
 * to change an existing cart line, and reports the result through a callback. ProductDetailDialog
 * collects the repository's live sauce/extra flow and uses it as a recompute key for the product's
 * applicable addons, then splits them into sauce and extra sections. Quantity, selected addon ids
 * and notes live in state keyed by the edited cart line's id. The prices shown come from the base
 * price plus the selected addons that are currently orderable. AddonOptionRow draws each
 * selectable addon and passes taps back to the dialog, which owns the selection set.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.R
import com.example.data.OrderRepository
import com.example.model.AddonKind
import com.example.model.AppLanguage
import com.example.model.CartItem
import com.example.model.ProductItem
import com.example.model.SauceExtraItem
import com.example.model.SelectedCartAddon
import com.example.ui.theme.GacTheme

/**
 * The caller owns visibility: the dialog closes itself only by calling onDismiss, either from the
 * close button, an outside/back dismiss request, or right after onSaveSelection. A non-null
 * editingCartItem switches the dialog into edit mode: it pre-fills state and changes the header
 * and button labels.
 */
@Composable
fun ProductDetailDialog(
    product: ProductItem,
    language: AppLanguage,
    editingCartItem: CartItem? = null,
    onDismiss: () -> Unit,
    onSaveSelection: (quantity: Int, selectedAddons: List<SelectedCartAddon>, notes: String) -> Unit
) {
    val colors = GacTheme.colors
    val isNl = language == AppLanguage.NL
    // The collected value is not passed to getAddonsForProduct; it serves only as a remember key
    // below, so any new emission from the repository recomputes the applicable addons.
    val liveSaucesAndExtras by OrderRepository.liveSaucesAndExtras.collectAsState()
    val applicableAddons = remember(product, liveSaucesAndExtras) {
        OrderRepository.getAddonsForProduct(product)
    }
    // Each section is filtered from the same applicable list, so an addon whose kind is neither
    // SAUCE nor EXTRA is shown in no section.
    val sauces = remember(applicableAddons) { applicableAddons.filter { it.kind == AddonKind.SAUCE } }
    val extras = remember(applicableAddons) { applicableAddons.filter { it.kind == AddonKind.EXTRA } }

    // All three state holders below are keyed on the cart line id, so opening the dialog for a
    // different cart line discards the previous edits and re-reads that line's values; a new item
    // (null key) starts at quantity 1 with no addons and empty notes.
    val editKey = editingCartItem?.lineId
    var quantity by remember(editKey) { mutableIntStateOf(editingCartItem?.quantity ?: 1) }
    var selectedAddonIds by remember(editKey) {
        // Only the ids are restored from the cart item; names and prices are taken again from the
        // live addon list when the selection is rebuilt.
        mutableStateOf(editingCartItem?.selectedAddons?.map { it.id }?.toSet() ?: emptySet())
    }
    var notes by remember(editKey) { mutableStateOf(editingCartItem?.notes ?: "") }

    // The saved selection is rebuilt from current data: an id whose addon is no longer applicable
    // or no longer orderable drops out here but stays in selectedAddonIds, so it shows as selected
    // again if the addon becomes orderable. The SelectedCartAddon values capture the names and
    // price at this moment.
    val activeSelectedAddons = remember(applicableAddons, selectedAddonIds) {
        applicableAddons
            .filter { it.isOrderable() && it.id in selectedAddonIds }
            .map { SelectedCartAddon(it.id, it.kind, it.nameEn, it.nameNl, it.price) }
    }
    val title = product.displayName(isNl)
    val description = product.displayDescription(isNl)
    // Worked example: base price 8.50 with one 0.75 sauce and one 1.25 extra selected gives
    // options 2.00, unit price 10.50, and quantity 3 gives 31.50. These are Double sums, formatted
    // only at display time.
    val optionsTotal = activeSelectedAddons.sumOf { it.price }
    val unitPrice = product.basePrice + optionsTotal
    val currentTotal = unitPrice * quantity

    // Turning off the platform default width lets the Surface's 93% width and 88% height fractions
    // size the dialog against the window.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.93f)
                .fillMaxHeight(0.88f)
                .clip(RoundedCornerShape(24.dp))
                .border(1.5.dp, colors.accent.copy(alpha = 0.7f), RoundedCornerShape(24.dp)),
            color = colors.surface
        ) {
            // Layout is a fixed header row, a scrolling body and a pinned action button, so the
            // save button stays visible however long the addon list is.
            Column(modifier = Modifier.fillMaxSize().padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The header text depends only on whether a cart line is being edited, not on
                    // the product.
                    Text(
                        if (editingCartItem != null) {
                            if (isNl) "Gerecht aanpassen" else "Edit Item"
                        } else {
                            if (isNl) "Samenstellen" else "Customize Dish"
                        },
                        style = MaterialTheme.typography.titleMedium,
                        color = colors.accentText,
                        fontWeight = FontWeight.Bold
                    )
                    // The 48dp touch target wraps a smaller 34dp circular visual, keeping the tap
                    // area larger than the drawn button.
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .size(48.dp)
                            .testTag("close_detail_button")
                    ) {
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .background(colors.surfaceSecondary, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Default.Close, contentDescription = if (isNl) "Sluiten" else "Close", modifier = Modifier.size(18.dp), tint = colors.textPrimary)
                        }
                    }
                }

                // weight(1f) gives the scrolling body whatever height remains after the header and
                // the button; without it the body would push the button off the dialog.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                ) {
                    // A blank or null image URL only shrinks the header area; the image composable
                    // still gets the product's fallback resource and category to draw in that
                    // case.
                    val hasPhoto = !product.imageUrl.isNullOrBlank()
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(if (hasPhoto) 188.dp else 142.dp)
                            .clip(RoundedCornerShape(16.dp)),
                        contentAlignment = Alignment.TopStart
                    ) {
                        GacFoodImage(
                            imageUrl = product.imageUrl,
                            fallbackRes = product.imageRes,
                            contentDescription = title,
                            modifier = Modifier.fillMaxSize(),
                            categoryId = product.categoryId,
                            contentScale = ContentScale.Crop
                        )
                        // The gradient darkens the lower part of the photo, behind the price badge
                        // in the bottom corner.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(
                                    Brush.verticalGradient(
                                        colors = listOf(Color.Transparent, colors.photoScrim.copy(alpha = 0.50f))
                                    )
                                )
                        )
                        // Dutch uses only the Dutch tag; English falls back to the Dutch tag when
                        // no English tag exists, so a product with only a Dutch tag shows it in
                        // both languages.
                        val primaryTag = if (isNl) product.tagNl else (product.tagEn ?: product.tagNl)
                        if (!primaryTag.isNullOrBlank()) {
                            Surface(
                                modifier = Modifier
                                    .padding(10.dp)
                                    .align(Alignment.TopStart),
                                color = colors.ctaPrimary,
                                shape = RoundedCornerShape(8.dp)
                            ) {
                                Text(
                                    text = primaryTag,
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                    color = colors.onCtaPrimary,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        Surface(
                            modifier = Modifier
                                .padding(10.dp)
                                .align(Alignment.BottomEnd),
                            color = colors.surface.copy(alpha = 0.92f),
                            shape = RoundedCornerShape(10.dp)
                        ) {
                            // The badge shows the base price only, without addons or quantity.
                            // Locale.US fixes the decimal point, so 8.5 renders as €8.50 in every
                            // device locale.
                            Text(
                                text = String.format(java.util.Locale.US, "€%.2f", product.basePrice),
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                                color = colors.accentText,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                        }
                    }

                    Spacer(Modifier.height(14.dp))
                    Text(
                        text = title,
                        style = MaterialTheme.typography.headlineSmall,
                        color = colors.textPrimary,
                        fontWeight = FontWeight.Bold
                    )
                    if (description.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = description,
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.textBody
                        )
                    }

                    // Allergens are shown as a single comma-joined line, and only when the list
                    // has entries.
                    if (product.allergens.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = (if (isNl) "Allergenen: " else "Allergens: ") + product.allergens.joinToString(", "),
                            color = colors.textSecondary,
                            fontSize = 12.sp
                        )
                    }

                    if (sauces.isNotEmpty()) {
                        Spacer(Modifier.height(16.dp))
                        HorizontalDivider(color = colors.divider)
                        Spacer(Modifier.height(14.dp))
                        Text(
                            if (isNl) "Kies je Sauzen" else "Choose Your Sauces",
                            style = MaterialTheme.typography.titleMedium,
                            color = colors.textPrimary,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(8.dp))
                        // A row counts as selected only when its id is in the set and the addon is
                        // orderable now, so a previously chosen addon that is no longer orderable
                        // renders unchecked.
                        sauces.forEach { item ->
                            val isSelected = item.id in selectedAddonIds && item.isOrderable()
                            AddonOptionRow(
                                addon = item,
                                isNl = isNl,
                                isSelected = isSelected,
                                onToggle = {
                                    if (!item.isOrderable()) return@AddonOptionRow
                                    selectedAddonIds = if (isSelected) {
                                        // Set minus and plus return new sets; assigning a new
                                        // instance is what triggers recomposition and changes the
                                        // key that rebuilds activeSelectedAddons.
                                        selectedAddonIds - item.id
                                    } else {
                                        selectedAddonIds + item.id
                                    }
                                }
                            )
                            Spacer(Modifier.height(8.dp))
                        }
                    }

                    if (extras.isNotEmpty()) {
                        Spacer(Modifier.height(12.dp))
                        HorizontalDivider(color = colors.divider)
                        Spacer(Modifier.height(14.dp))
                        Text(
                            if (isNl) "Extra Toppings & Toevoegingen" else "Extras & Toppings",
                            style = MaterialTheme.typography.titleMedium,
                            color = colors.textPrimary,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(8.dp))
                        // Extras use the same selection set and toggle rules as sauces, so ids
                        // from both sections share one set.
                        extras.forEach { item ->
                            val isSelected = item.id in selectedAddonIds && item.isOrderable()
                            AddonOptionRow(
                                addon = item,
                                isNl = isNl,
                                isSelected = isSelected,
                                onToggle = {
                                    if (!item.isOrderable()) return@AddonOptionRow
                                    selectedAddonIds = if (isSelected) {
                                        selectedAddonIds - item.id
                                    } else {
                                        selectedAddonIds + item.id
                                    }
                                }
                            )
                            Spacer(Modifier.height(8.dp))
                        }
                    }

                    Spacer(Modifier.height(12.dp))
                    // maxLines limits only the field's visible height; no length limit is applied
                    // here, and the text is passed to the callback unchanged.
                    OutlinedTextField(
                        value = notes,
                        onValueChange = { notes = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("product_notes_input"),
                        label = { Text(if (isNl) "Opmerking voor de keuken" else "Special Kitchen Request") },
                        placeholder = { Text(if (isNl) "Bijv. zonder ui, saus apart..." else "e.g. no onions, sauce on the side...") },
                        maxLines = 2,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = colors.textPrimary,
                            unfocusedTextColor = colors.textBody,
                            focusedContainerColor = colors.surfaceNested,
                            unfocusedContainerColor = colors.surfaceNested,
                            cursorColor = colors.accent,
                            focusedBorderColor = colors.accent,
                            unfocusedBorderColor = colors.border,
                            focusedLabelColor = colors.accentText,
                            unfocusedLabelColor = colors.textSecondary,
                            focusedPlaceholderColor = colors.textSecondary,
                            unfocusedPlaceholderColor = colors.textSecondary
                        )
                    )

                    Spacer(Modifier.height(16.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            if (isNl) "Aantal" else "Quantity",
                            style = MaterialTheme.typography.titleMedium,
                            color = colors.textPrimary,
                            fontWeight = FontWeight.SemiBold
                        )
                        Row(
                            modifier = Modifier
                                .background(colors.surfaceNested, RoundedCornerShape(24.dp))
                                .border(1.dp, colors.border, RoundedCornerShape(24.dp))
                                .padding(horizontal = 4.dp, vertical = 2.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The decrement stops at 1, so quantity never reaches zero through
                            // this control; the increment has no upper bound here.
                            IconButton(onClick = { if (quantity > 1) quantity-- }, modifier = Modifier.size(44.dp)) {
                                Icon(
                                    Icons.Default.Remove,
                                    contentDescription = if (isNl) "Minder" else "Decrease",
                                    tint = if (quantity > 1) colors.textPrimary else colors.textSecondary
                                )
                            }
                            Text(
                                quantity.toString(),
                                modifier = Modifier.padding(horizontal = 10.dp),
                                color = colors.textPrimary,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                            IconButton(onClick = { quantity++ }, modifier = Modifier.size(44.dp)) {
                                Icon(Icons.Default.Add, contentDescription = if (isNl) "Meer" else "Increase", tint = colors.textPrimary)
                            }
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                }

                // The selection is handed to the caller before onDismiss runs, so the caller
                // receives the values before it is asked to close the dialog. Only the product's
                // own orderable flag disables the button; unavailable addons are dropped from the
                // selection instead of blocking the save.
                Button(
                    onClick = {
                        onSaveSelection(quantity, activeSelectedAddons, notes)
                        onDismiss()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .testTag("dialog_add_to_cart_button"),
                    shape = RoundedCornerShape(14.dp),
                    enabled = product.isOrderable,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.ctaPrimary,
                        contentColor = colors.onCtaPrimary,
                        disabledContainerColor = colors.ctaDisabled,
                        disabledContentColor = colors.onCtaDisabled
                    )
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = when {
                                // Branch order matters: a product that is not orderable shows the
                                // sold-out label even in edit mode, ahead of the save-changes
                                // label.
                                !product.isOrderable -> if (isNl) "Uitverkocht" else "Sold Out"
                                editingCartItem != null -> if (isNl) "Wijzigingen opslaan" else "Save Changes"
                                else -> if (isNl) "Toevoegen aan bestelling" else "Add to Order"
                            },
                            fontWeight = FontWeight.Bold,
                            fontSize = 15.sp
                        )
                        Text(
                            text = String.format(java.util.Locale.US, "€%.2f", currentTotal),
                            fontWeight = FontWeight.ExtraBold,
                            fontSize = 15.sp
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one selectable addon as a card and reports taps through onToggle only; the caller decides
 * the selected state and updates its own set. The card and its checkbox are both disabled when the
 * addon is not orderable.
 */
@Composable
private fun AddonOptionRow(
    addon: SauceExtraItem,
    isNl: Boolean,
    isSelected: Boolean,
    onToggle: () -> Unit
) {
    val colors = GacTheme.colors
    // Orderability drives the enabled state of both the card and the checkbox, and dims the whole
    // row to 65% opacity when it is false.
    val orderable = addon.isOrderable()
    val description = addon.displayDescription(isNl)
    Card(
        onClick = onToggle,
        enabled = orderable,
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (orderable) 1f else 0.65f)
            .border(
                1.dp,
                if (isSelected) colors.accent else colors.border,
                RoundedCornerShape(12.dp)
            )
            .testTag("addon_option_${addon.id}"),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) colors.surfaceSecondary else colors.surfaceNested,
            disabledContainerColor = colors.surfaceNested.copy(alpha = 0.6f)
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = isSelected,
                onCheckedChange = { onToggle() },
                enabled = orderable,
                colors = CheckboxDefaults.colors(
                    checkedColor = colors.accent,
                    uncheckedColor = colors.textSecondary,
                    checkmarkColor = colors.onCtaPrimary
                )
            )
            // The image and its spacer appear only for a non-blank URL. The same "sauces" category
            // and logo fallback are passed for sauces and extras alike.
            if (addon.imageUrl.isNotBlank()) {
                GacFoodImage(
                    imageUrl = addon.imageUrl,
                    fallbackRes = R.drawable.gac_logo,
                    contentDescription = addon.displayName(isNl),
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    categoryId = "sauces",
                    compact = true
                )
                Spacer(Modifier.width(10.dp))
            }
            // The weighted text column takes the free width, pushing the price or sold-out badge
            // to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = addon.displayName(isNl),
                    color = colors.textPrimary,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                    fontSize = 14.sp
                )
                if (description.isNotBlank()) {
                    Text(
                        text = description,
                        color = colors.textSecondary,
                        fontSize = 11.sp,
                        maxLines = 2
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            // The sold-out badge replaces the price text; it depends on isSoldOut, which is
            // checked separately from the isOrderable call that controls the enabled state.
            if (addon.isSoldOut()) {
                Surface(
                    modifier = Modifier.border(1.dp, colors.error.copy(alpha = 0.5f), RoundedCornerShape(8.dp)),
                    color = colors.error.copy(alpha = 0.18f),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    Text(
                        text = if (isNl) "Uitverkocht" else "Sold Out",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                        color = colors.error,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            } else {
                Text(
                    text = if (addon.price <= 0.0) {
                        if (isNl) "Gratis" else "Free"
                    } else {
                        String.format(java.util.Locale.US, "+€%.2f", addon.price)
                    },
                    color = colors.accentText,
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp
                )
            }
        }
    }
}
