/*
 * Renders the menu screen: a search field, a sync status button, a row of category chips, a
 * product list, a floating cart bar and a product detail dialog. The catalog, categories, sync
 * state and cart come from state flows on OrderRepository. Category and search filters are applied
 * locally to the effective catalog before the list is drawn. Tapping a product opens the detail
 * dialog, and confirming there adds the chosen quantity, options and instructions to the cart
 * through OrderRepository.addToCart. Retry and refresh actions are passed up through
 * onRefreshMenu, and opening the cart through onOpenCart.
 */
package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SignalWifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.OrderRepository
import com.example.model.AppLanguage
import com.example.model.ProductItem
import com.example.model.StoreCheckoutConfig
import com.example.ui.components.ProductDetailDialog
import com.example.ui.theme.GacTheme

/**
 * Sentinel category id meaning no category filter; it is the initial selection and the value every
 * invalid selection falls back to.
 */
private const val CATEGORY_ALL_ID = "all"

/**
 * Stateless apart from three remembered UI values (selected category, search text, product shown
 * in the dialog); all catalog and cart data is read from OrderRepository. onRefreshMenu defaults
 * to a no-op, so the refresh and retry buttons do nothing unless a handler is supplied.
 */
@Composable
fun MenuScreen(
    language: AppLanguage,
    onOpenCart: () -> Unit,
    storeConfig: StoreCheckoutConfig = StoreCheckoutConfig(),
    onRefreshMenu: () -> Unit = {},
) {
    // Picks Dutch text whenever the language is NL and English for every other language, for both
    // labels and product search fields shown to the user.
    val isNl = language == AppLanguage.NL
    val colors = GacTheme.colors

    // Holds a category id or CATEGORY_ALL_ID; chip taps write category.id here.
    var selectedCategoryId by remember { mutableStateOf(CATEGORY_ALL_ID) }
    var searchQuery by remember { mutableStateOf("") }
    // Non-null means the detail dialog is showing for this product; setting it back to null closes
    // the dialog.
    var selectedProductForDetail by remember { mutableStateOf<ProductItem?>(null) }

    // Each collectAsState call recomposes the screen when its flow emits, and these values then
    // serve as remember keys below.
    val liveProducts by OrderRepository.liveProducts.collectAsState()
    val liveCategories by OrderRepository.liveCategories.collectAsState()
    val liveSaucesAndExtras by OrderRepository.liveSaucesAndExtras.collectAsState()
    val liveOverlays by OrderRepository.liveOverlays.collectAsState()
    val catalogSyncState by OrderRepository.catalogSyncState.collectAsState()

    // The repository property is read again only when the live categories or products change;
    // between those changes the cached list is reused.
    val categories = remember(liveCategories, liveProducts) {
        OrderRepository.effectiveCategories
    }

    // Reset category if current selection no longer exists
    LaunchedEffect(categories, selectedCategoryId) {
        // Comparison ignores case to match the product filter, so a selection of "Drinks" survives
        // a refresh that renames the id to "drinks". If the id vanishes entirely, the effect
        // resets to all, and because selectedCategoryId is also a key, the effect runs again after
        // each chip tap.
        if (selectedCategoryId != CATEGORY_ALL_ID &&
            categories.none { it.id.equals(selectedCategoryId, ignoreCase = true) }) {
            selectedCategoryId = CATEGORY_ALL_ID
        }
    }

    // Re-read only when products or overlays emit, so filtering below is not redone on unrelated
    // recompositions.
    val effectiveCatalog = remember(liveProducts, liveOverlays) {
        OrderRepository.effectiveCatalog
    }

    // Category filter runs first, then text search on what remains; recomputed only when the
    // category, query or catalog changes.
    val filteredProducts = remember(selectedCategoryId, searchQuery, effectiveCatalog) {
        val base = if (selectedCategoryId == CATEGORY_ALL_ID) effectiveCatalog else effectiveCatalog.filter {
            it.categoryId.equals(selectedCategoryId, ignoreCase = true)
        }
        // A blank query, including one made only of spaces, skips text filtering and returns the
        // category result unchanged.
        if (searchQuery.isBlank()) base else {
            // Trims and lowercases the query so that "  Soup " matches any name or description
            // containing "soup" in either language, whatever the case.
            val q = searchQuery.trim().lowercase()
            base.filter {
                it.nameEn.lowercase().contains(q) ||
                    it.nameNl.lowercase().contains(q) ||
                    it.descriptionEn.lowercase().contains(q) ||
                    it.descriptionNl.lowercase().contains(q)
            }
        }
    }

    // itemCount and subtotal are recomputed from repository getters each time the cart list emits,
    // not on every recomposition.
    val cartItems by OrderRepository.cartItems.collectAsState()
    val itemCount = remember(cartItems) { OrderRepository.getItemCount() }
    val subtotal = remember(cartItems) { OrderRepository.getSubtotal() }

    Box(Modifier.fillMaxSize().background(colors.background)) {
        Column(Modifier.fillMaxSize()) {
            // ── Search bar + sync status ───────────────────────────────
            Column(Modifier.fillMaxWidth().background(colors.surface).padding(horizontal = 16.dp, vertical = 12.dp)) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each keystroke updates searchQuery, which is a key of filteredProducts, so
                    // the list refilters as the user types.
                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("menu_search_input"),
                        singleLine = true,
                        shape = RoundedCornerShape(14.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = colors.textPrimary,
                            unfocusedTextColor = colors.textBody,
                            focusedContainerColor = colors.surfaceNested,
                            unfocusedContainerColor = colors.surfaceNested,
                            cursorColor = colors.accent,
                            focusedBorderColor = colors.accent,
                            unfocusedBorderColor = colors.border,
                        ),
                        leadingIcon = {
                            Icon(Icons.Default.Search, null, tint = colors.accent, modifier = Modifier.size(20.dp))
                        },
                        placeholder = {
                            Text(
                                text = if (isNl) "Zoek gerechten..." else "Search dishes...",
                                fontSize = 14.sp,
                                color = colors.textSecondary,
                            )
                        },
                        trailingIcon = {
                            if (searchQuery.isNotEmpty()) {
                                // The clear button exists only while text is present and empties
                                // the query, which restores the unfiltered category list.
                                IconButton(onClick = { searchQuery = "" }) {
                                    Icon(Icons.Default.Close, null, tint = colors.textSecondary, modifier = Modifier.size(18.dp))
                                }
                            }
                        },
                    )
                    // Sync / refresh status indicator
                    Surface(
                        modifier = Modifier.size(52.dp).border(1.dp, colors.border, RoundedCornerShape(14.dp)),
                        shape = RoundedCornerShape(14.dp),
                        color = colors.surfaceNested,
                    ) {
                        // Branch order sets priority: loading shows a spinner, any earlier
                        // successful sync shows a check even if a later error was recorded, and
                        // the warning icon appears only when no sync has ever succeeded. For
                        // example, lastSuccessEpochMs of 0 with an error message gives the warning
                        // refresh icon.
                        when {
                            catalogSyncState.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(22.dp), color = colors.accent)
                            }
                            // The check icon is still a button, so a user can trigger a refresh
                            // after a successful sync.
                            catalogSyncState.lastSuccessEpochMs > 0 -> IconButton(onClick = onRefreshMenu) {
                                Icon(Icons.Default.CheckCircle, null, tint = colors.success, modifier = Modifier.size(22.dp))
                            }
                            catalogSyncState.errorMessage != null -> IconButton(onClick = onRefreshMenu) {
                                Icon(Icons.Default.Refresh, null, tint = colors.warning, modifier = Modifier.size(22.dp))
                            }
                            else -> IconButton(onClick = onRefreshMenu) {
                                // Only this idle state gives the icon a content description; the
                                // other icons pass null.
                                Icon(Icons.Default.Refresh, if (isNl) "Vernieuwen" else "Refresh", tint = colors.accent, modifier = Modifier.size(22.dp))
                            }
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))

                // ── Category row ────────────────────────────────────────────
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One lazy item per category, in the order effectiveCategories returns.
                    categories.forEach { category ->
                        item { categoryChip(category, selectedCategoryId, colors, { selectedCategoryId = category.id }, isNl) }
                    }
                }
            }
            // The divider is drawn only in the light theme.
            if (!colors.isDark) HorizontalDivider(thickness = 1.dp, color = colors.border)

            // ── Main content ────────────────────────────────────────────
            when {
                // The full-screen spinner appears only when nothing can be shown yet; while
                // loading with a non-empty catalog, the existing list stays visible.
                catalogSyncState.isLoading && effectiveCatalog.isEmpty() -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator(color = colors.accent)
                            Text(if (isNl) "Menu laden..." else "Loading live menu...", color = colors.textSecondary, fontSize = 14.sp)
                        }
                    }
                }
                // The error card likewise replaces the list only when the catalog is empty; with
                // cached products the error is shown only by the warning icon in the status
                // button.
                catalogSyncState.errorMessage != null && effectiveCatalog.isEmpty() -> {
                    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                        Card(
                            modifier = Modifier.fillMaxWidth().border(1.dp, colors.border, RoundedCornerShape(18.dp)),
                            shape = RoundedCornerShape(18.dp),
                            colors = CardDefaults.cardColors(containerColor = colors.surface),
                        ) {
                            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(Icons.Default.SignalWifiOff, null, tint = colors.warning, modifier = Modifier.size(40.dp))
                                Text(
                                    if (isNl) "Menu kon niet laden." else "Live menu could not load.",
                                    color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                                )
                                // Retry delegates to onRefreshMenu, so this screen does not reload
                                // anything itself.
                                Button(
                                    onClick = onRefreshMenu,
                                    shape = RoundedCornerShape(12.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = colors.accent, contentColor = colors.accentOnColor),
                                ) {
                                    Icon(Icons.Default.Refresh, null, modifier = Modifier.size(16.dp))
                                    Spacer(Modifier.width(6.dp))
                                    Text(if (isNl) "Opnieuw laden" else "Retry", fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }
                else -> {
                    // Extra bottom padding when the cart has items (92dp against 20dp) lets the
                    // last card scroll clear of the floating cart bar drawn over the list.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                        contentPadding = PaddingValues(top = 14.dp, bottom = if (itemCount > 0) 92.dp else 20.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // An empty result, whether from filters or an empty catalog, shows one
                        // message row instead of products.
                        if (filteredProducts.isEmpty()) {
                            item {
                                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                                    Text(
                                        text = when {
                                            // Suspension takes precedence over the plain empty
                                            // text, and a blank configured message falls back to
                                            // the built-in wording for the current language.
                                            storeConfig.ordersSuspended -> if (isNl) storeConfig.orderSuspensionMessageNl.ifBlank { "Bestellingen zijn tijdelijk opgeschort." } else storeConfig.orderSuspensionMessage.ifBlank { "Orders are temporarily paused." }
                                            else -> if (isNl) "Geen gerechten." else "No menu items."
                                        },
                                        color = colors.textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center,
                                    )
                                }
                            }
                        } else {
                            // Product ids serve as lazy-list keys, so they must be unique within
                            // the filtered list, and they keep item state stable while filtering
                            // reorders rows.
                            items(filteredProducts, key = { it.id }) { product ->
                                productCard(product, colors, {
                                    // Only records the product; the dialog at the end of the
                                    // function renders from this value.
                                    selectedProductForDetail = product
                                }, isNl)
                            }
                        }
                    }
                }
            }
        }

        // ── Floating cart bar ───────────────────────────────────────────
        AnimatedVisibility(
            visible = itemCount > 0,
            modifier = Modifier.align(Alignment.BottomCenter).padding(horizontal = 16.dp, vertical = 12.dp),
            enter = fadeIn(), exit = fadeOut(),
        ) {
            // Shown only while itemCount is above zero, faded in and out, and aligned to the
            // bottom of the outer Box so it floats over the list.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onOpenCart)
                    .testTag("menu_open_cart_button"),
                shape = RoundedCornerShape(16.dp),
                color = colors.accent,
                shadowElevation = 12.dp,
            ) {
                Row(
                    Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Surface(shape = RoundedCornerShape(8.dp), color = colors.accentOnColor.copy(alpha = 0.18f)) {
                        // Singular wording only for exactly one, for example 1 item but 3 items.
                        Text(
                            text = "$itemCount ${if (itemCount == 1) "item" else "items"}",
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            color = colors.accentOnColor, fontWeight = FontWeight.SemiBold, fontSize = 12.sp,
                        )
                    }
                    Text(
                        if (isNl) "Bekijk winkelmandje" else "View Cart",
                        color = colors.accentOnColor, fontWeight = FontWeight.Bold, fontSize = 14.sp, modifier = Modifier.weight(1f),
                    )
                    // The subtotal is the value remembered against cartItems, so it changes
                    // together with the count.
                    Text(formatPrice(subtotal), color = colors.accentOnColor, fontWeight = FontWeight.ExtraBold, fontSize = 16.sp)
                }
            }
        }
    }

    // ── Product detail dialog ───────────────────────────────────────────────
    selectedProductForDetail?.let { product ->
        ProductDetailDialog(
            product = product,
            language = language,
            onDismiss = { selectedProductForDetail = null },
            onAddToCart = { quantity, selectedOptions, specialInstructions ->
                OrderRepository.addToCart(
                    product = product,
                    quantity = quantity,
                    selectedOptions = selectedOptions,
                    specialInstructions = specialInstructions,
                )
                selectedProductForDetail = null
            },
        )
    }
}
