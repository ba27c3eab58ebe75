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
import com.example.model.SauceExtraItem
import com.example.model.SelectedCartAddon
import com.example.model.StoreCheckoutConfig
import com.example.ui.components.ProductDetailDialog
import com.example.ui.theme.GacTheme
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import com.example.model.DynamicCategoryItem
import com.example.ui.theme.GacExtendedColors
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import com.example.ui.components.OrdersClosedBanner
import androidx.compose.ui.draw.alpha
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import com.example.ui.components.GacFoodImage
import java.util.Locale
import androidx.compose.material.icons.filled.Add
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.ShoppingBag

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
    val selectedCategoryIdState = remember { mutableStateOf(CATEGORY_ALL_ID) }
    var selectedCategoryId by selectedCategoryIdState
    var searchQuery by remember { mutableStateOf("") }
    // Non-null means the detail dialog is showing for this product; setting it back to null closes
    // the dialog.
    val selectedProductForDetailState = remember { mutableStateOf<ProductItem?>(null) }
    var selectedProductForDetail by selectedProductForDetailState

    // Each collectAsState call recomposes the screen when its flow emits, and these values then
    // serve as remember keys below.
    val liveProducts by OrderRepository.liveProducts.collectAsState()
    val liveCategories by OrderRepository.liveCategories.collectAsState()
    val liveSaucesAndExtras = OrderRepository.liveSaucesAndExtras.collectAsState()
    val liveOverlays by OrderRepository.liveOverlays.collectAsState()
    val catalogSyncState by OrderRepository.catalogSyncState.collectAsState()

    // The repository property is read again only when the live categories or products change;
    // between those changes the cached list is reused.
    val categories = remember(liveCategories, liveProducts) {
        OrderRepository.getEffectiveCategories()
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
        OrderRepository.getEffectiveCatalog()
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
                        // Branch order sets priority: loading shows a spinner, a recorded error
                        // shows the warning icon even after an earlier successful sync, and a
                        // successful sync shows a check. A successful sync clears the error, so
                        // the check returns with it.
                        when {
                            catalogSyncState.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(22.dp), color = colors.accent)
                            }
                            catalogSyncState.errorMessage != null -> IconButton(onClick = onRefreshMenu) {
                                Icon(Icons.Default.Refresh, null, tint = colors.warning, modifier = Modifier.size(22.dp))
                            }
                            // The check icon is still a button, so a user can trigger a refresh
                            // after a successful sync.
                            catalogSyncState.lastSyncedAtMs > 0 -> IconButton(onClick = onRefreshMenu) {
                                Icon(Icons.Default.CheckCircle, null, tint = colors.success, modifier = Modifier.size(22.dp))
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
                    item { AllCategoriesChip(colors, selectedCategoryIdState, isNl) }
                    // One lazy item per category, in the order effectiveCategories returns.
                    categories.forEach { category ->
                        item(key = dynamicCategoryKey(category)) { categoryChip(category, selectedCategoryId, colors, { selectedCategoryId = category.id }, isNl) }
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
                        // Closed-orders notice, then an empty-filter card or one row per product.
                        menuUi(storeConfig, filteredProducts, isNl, colors, liveSaucesAndExtras, selectedProductForDetailState)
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
            onSaveSelection = { quantity, selectedAddons, notes ->
                addProductToCart(product, selectedProductForDetailState, quantity, selectedAddons, notes)
            },
        )
    }
}

/*
 * Builds two parts of a menu screen in Compose: a filter chip that selects every category at once,
 * and the centered content of an error card that offers a retry. The chip never touches the
 * MutableState directly and goes through readSelectedCategoryId and writeSelectedCategoryId, so
 * its highlight follows whichever chip last wrote the shared selection. The error content passes
 * its Button's RowScope on to RetryRefreshLabel. Every label switches between Dutch and English
 * on isNl.
 */
@Composable
fun LazyItemScope.AllCategoriesChip(
    colors: GacExtendedColors,
    selectedCategoryId: MutableState<String>,
    isNl: Boolean
) {
    // The chip counts as selected only when the shared id equals CATEGORY_ALL_ID, the same value its
    // click writes, so a tap highlights it on the next recomposition.
    val isSelected = readSelectedCategoryId(selectedCategoryId) == CATEGORY_ALL_ID
    // Tapping an already selected chip writes "all" again and does not deselect it. isSelected
    // switches the container, label and border between accent colors and surfaceNested, textBody
    // and border.
    FilterChip(
        selected = isSelected,
        onClick = { writeSelectedCategoryId(selectedCategoryId, CATEGORY_ALL_ID) },
        label = {
            Text(
                text = if (isNl) "Alles" else "All Dishes",
                fontSize = 13.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
            )
        },
        shape = RoundedCornerShape(20.dp),
        colors = FilterChipDefaults.filterChipColors(
            containerColor = colors.surfaceNested,
            labelColor = colors.textBody,
            selectedContainerColor = colors.accent,
            selectedLabelColor = colors.onCtaPrimary
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = isSelected,
            borderColor = if (isSelected) colors.accent else colors.border
        )
    )
}

// Stable key for the dynamic category items.
fun dynamicCategoryKey(category: DynamicCategoryItem): Any = category.id

/**
 * onRefreshMenu goes to the button unchanged, so the retry behaviour is decided by the caller.
 */
@Composable
fun ColumnScope.ErrorCardContent(
    colors: GacExtendedColors,
    isNl: Boolean,
    onRefreshMenu: () -> Unit
) {
    // The 20dp padding and horizontal centering apply to the icon, both texts and the button
    // stacked from the top.
    Column(
        modifier = Modifier.padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // A null contentDescription leaves the icon decorative for accessibility services, so the
        // title below carries the meaning.
        Icon(
            imageVector = Icons.Default.RestaurantMenu,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = colors.accentText
        )
        // The 10dp, 6dp and 14dp spacers separate the icon, title, message and button.
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = if (isNl) "Menu tijdelijk niet bereikbaar" else "Unable to load live menu",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = colors.textPrimary
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = if (isNl) "Controleer je internetverbinding en probeer het opnieuw."
                   else "Please check your connection and try refreshing.",
            fontSize = 13.sp,
            color = colors.textSecondary
        )
        Spacer(modifier = Modifier.height(14.dp))
        // The fixed 48dp height keeps the button a comfortable touch target whatever its content.
        Button(
            onClick = onRefreshMenu,
            modifier = Modifier.height(48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = colors.ctaPrimary)
        ) {
            // Inside the Button content lambda, this is a RowScope, the receiver
            // RetryRefreshLabel needs.
            RetryRefreshLabel(isNl = isNl, colors = colors)
        }
    }
}

/*
 * Builds the menu screen's lazy-list rows from the store's checkout config and a product list the
 * caller has already filtered, choosing Dutch or English text by the isNl flag. menuUi extends
 * LazyListScope, so it can only run inside a lazy list's content block. Taps are not handled here:
 * they write the tapped product into a MutableState that the caller owns and observes. The
 * sauces-and-extras list arrives as a State and is read separately for each row.
 */
/**
 * The RowScope receiver means this label can only be placed inside a Row-like scope; its text
 * follows isNl and uses the onCtaPrimary color.
 */
@Composable
private fun RowScope.RetryRefreshLabel(isNl: Boolean, colors: GacExtendedColors) {
    Text(
        text = if (isNl) "Opnieuw proberen" else "Retry",
        color = colors.onCtaPrimary,
        fontWeight = FontWeight.Bold
    )
}

// Menu list content: closed-orders notice, then either an empty-filter card or one row per product.
private fun LazyListScope.menuUi(
    storeConfig: StoreCheckoutConfig,
    filteredProducts: List<ProductItem>,
    isNl: Boolean,
    colors: GacExtendedColors,
    liveSaucesAndExtras: State<List<SauceExtraItem>>,
    selectedProductForDetail: MutableState<ProductItem?>,
) {
    // This check does not depend on the product list, so when orders are closed and nothing
    // matches, the banner and the empty card both show, with the banner first.
    if (!storeConfig.ordersOpen) {
        // Fixed string keys let the lazy list keep scroll position stable when this row appears or
        // disappears. They must not collide with any product id used as a key below.
        item(key = "orders_closed_notice") {
            OrdersClosedBanner(isNl, storeConfig.resolvedClosedOrdersMessage(isNl))
        }
    }

    // An empty list here only means nothing matched the filter passed in, which is why the hint
    // suggests another category or a different search.
    if (filteredProducts.isEmpty()) {
        item(key = "empty_menu_filter") {
            Card(
                colors = CardDefaults.cardColors(containerColor = colors.surface),
                shape = RoundedCornerShape(16.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, colors.border, RoundedCornerShape(16.dp))
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    // A null contentDescription marks the icon as decorative, so screen readers
                    // skip it and read only the two texts.
                    Icon(Icons.Default.RestaurantMenu, contentDescription = null, tint = colors.textSecondary, modifier = Modifier.size(34.dp))
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(if (isNl) "Geen gerechten gevonden" else "No dishes found", color = colors.textPrimary, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(if (isNl) "Kies een andere categorie of pas je zoekterm aan." else "Try another category or clear your search.", color = colors.textSecondary, fontSize = 13.sp)
                }
            }
        }
    } else {
        // Product ids serve as lazy-list keys, so they must be unique; Compose throws at runtime
        // if the same key appears twice.
        items(filteredProducts, key = { it.id }) { product ->
            MenuProductRow(
                product = product,
                isNl = isNl,
                saucesAndExtras = liveSaucesAndExtras.value,
                onClick = { selectedProductForDetail.value = product }
            )
        }
    }
}

/*
 * Builds a menu product card and small helpers around cart state. ProductCard draws the card shell
 * (opacity, border, click and test tag depend on isOrderable) and passes the inner layout to
 * ProductCardContent. addProductToCart sends a product's quantity, addons and note to
 * OrderRepository and then nulls the shared selected-product state.
 */
@Composable
private fun CartCountBadge(cartItemCount: Int, colors: GacExtendedColors) {
    // The Box draws nothing itself; it only centers the bold count text.
    Box(contentAlignment = Alignment.Center) {
        Text(
text = cartItemCount.toString(), 
            color = colors.onCtaPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}

private fun clearSelectedProduct(
    selectedProductForDetail: MutableState<ProductItem?>
) {
    // Null here means no product is selected for detail.
    selectedProductForDetail.value = null
}

private fun addProductToCart(
    product: ProductItem,
    selectedProductForDetail: MutableState<ProductItem?>,
    quantity: Int,
    selectedAddons: List<SelectedCartAddon>,
    itemNote: String
) {
    OrderRepository.addToCart(
        product = product,
        quantity = quantity,
        notes = itemNote,
        selectedAddons = selectedAddons
    )
    // The selection is cleared only after addToCart returns, so if addToCart throws, the product
    // stays selected.
    clearSelectedProduct(selectedProductForDetail)
}

@Composable
fun ProductCard(
    product: ProductItem,
    isNl: Boolean,
    isOrderable: Boolean = true,
    hasCustomizableAddons: Boolean = false,
    onItemClick: () -> Unit,
    onQuickAdd: () -> Unit
) {
    val colors = GacTheme.colors
    // Title and description follow isNl, so the card's language switches with that flag.
    val title = product.displayName(isNl)
    val description = product.displayDescription(isNl)
    val shape = RoundedCornerShape(16.dp)
    // An unorderable card is drawn at 72% opacity with a half-transparent error-colored border,
    // and item clicks are disabled. onQuickAdd is still handed to the content. Elevation is 0dp in
    // dark theme and 1dp otherwise. A product with id 7 gets the test tag "product_card_7".
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (isOrderable) 1f else 0.72f)
            .clickable(enabled = isOrderable, onClick = onItemClick)
            .border(
                width = 1.dp,
                color = if (isOrderable) colors.border else colors.error.copy(alpha = 0.45f),
                shape = shape
            )
            .testTag("product_card_${product.id}"),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = colors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = if (colors.isDark) 0.dp else 1.dp)
    ) {
        ProductCardContent(
            extendedColors = colors,
            product = product,
            title = title,
            isOrderable = isOrderable,
            isNl = isNl,
            description = description,
            onQuickAdd = onQuickAdd,
            hasCustomizableAddons = hasCustomizableAddons
        )
    }
}

/*
 * Renders one compact product card row for a menu, with a 100dp cropped food image on the left and
 * a weighted text column on the right. The single isOrderable flag drives three things together: a
 * dimming overlay or a tag badge on the image, the add button's enabled state, and the button's
 * label. Language comes only from isNl, and each small label composable picks its Dutch or English
 * string on its own. The button only forwards taps to onQuickAdd, and hasCustomizableAddons
 * changes its wording, never its action.
 */
// Builds the product card's contents: the food image, the unorderable overlay and tag badge,
// then the title, description, price and add button.
@Composable
private fun ColumnScope.ProductCardContent(
    extendedColors: GacExtendedColors,
    product: ProductItem,
    title: String,
    isOrderable: Boolean,
    isNl: Boolean,
    description: String,
    onQuickAdd: () -> Unit,
    hasCustomizableAddons: Boolean
) {
    // The image has a fixed 100dp width and the spacer a fixed 12dp, so weight(1f) gives the text
    // column all the remaining width; long titles then ellipsize instead of pushing the price and
    // button off the card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Image box with tag badge overlay
        Box(
            modifier = Modifier
                .size(100.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(extendedColors.surfaceNested),
            contentAlignment = Alignment.TopStart
        ) {
            // Product image
            GacFoodImage(
                imageUrl = product.imageUrl,
                fallbackRes = product.imageRes,
                contentDescription = title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                categoryId = product.categoryId
            )

            // Non-orderable overlay
            if (!isOrderable) {
                // Declared after GacFoodImage so it draws on top, and it fills the already clipped
                // box, so the 48% black dims exactly the rounded image; a not-orderable card never
                // shows a tag badge, because the badge sits only in the else branch.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.48f)),
                    contentAlignment = Alignment.Center
                ) {
                    // Centered over the dimmed image by the parent Box's contentAlignment, as a
                    // small error-colored pill.
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = extendedColors.error
                    ) {
                        ProductCardNotOrderableLabel(isNl, extendedColors)
                    }
                }
            } else {
                // Dutch tag in Dutch; otherwise the English tag, falling back to the Dutch one
                val displayTag = if (isNl) product.tagNl else product.tagEn ?: product.tagNl
                // Tag badge in top-left corner of image
                if (!displayTag.isNullOrBlank()) {
                    // Reached only when the chosen tag is non-null and non-blank, and
                    // isNullOrBlank lets displayTag be passed on as a String. For example, in
                    // English with tagEn null and tagNl "Nieuw", the badge shows "Nieuw", but a
                    // blank tagEn does not fall back and hides the badge.
                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(5.dp),
                        shape = RoundedCornerShape(6.dp),
                        color = extendedColors.ctaPrimary
                    ) {
                        ProductCardTagLabel(extendedColors, displayTag)
                    }
                }
            }
        }

        // Fixed gap between the image and the text column; it does not shrink on narrow screens.
        Spacer(modifier = Modifier.width(12.dp))

        // Text info + add button column
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Capped at two lines so the card height stays bounded, with long names cut off by an
            // ellipsis.
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                color = extendedColors.textPrimary,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )

            // The 3dp spacer and the description are skipped together when it is blank, so no
            // empty gap is left above the price row.
            if (description.isNotBlank()) {
                Spacer(modifier = Modifier.height(3.dp))
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodySmall,
                    color = extendedColors.textBody,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // Always present, so the price row keeps the same distance from whatever text comes
            // above it.
            Spacer(modifier = Modifier.height(10.dp))

            // Price + Add Button side-by-side below description
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Locale.US keeps the decimal separator a dot even on Dutch devices, and %.2f
                // rounds to two places, so a base price of 4.5 shows as "€4.50".
                Text(
                    text = "€${String.format(Locale.US, "%.2f", product.basePrice)}",
                    style = MaterialTheme.typography.titleMedium,
                    color = extendedColors.accentText,
                    fontWeight = FontWeight.ExtraBold
                )
                
                // With enabled tied to isOrderable, the disabled colors apply and taps are ignored
                // for unorderable products. The test tag carries product.id so UI tests can target
                // the button on each card.
                Button(
                    onClick = onQuickAdd,
                    enabled = isOrderable,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = extendedColors.ctaPrimary,
                        contentColor = extendedColors.onCtaPrimary,
                        disabledContainerColor = extendedColors.ctaDisabled,
                        disabledContentColor = extendedColors.onCtaDisabled
                    ),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                    modifier = Modifier
                        .heightIn(min = 38.dp)
                        .testTag("product_add_button_${product.id}")
                ) {
                    // Runs inside the Button's content row, so its texts line up horizontally
                    // within the 12dp by 6dp content padding.
                    ProductCardAddButtonLabel(isOrderable, extendedColors, isNl, hasCustomizableAddons)
                }
            }
        }
    }
}

/**
 * Pill text for the overlay, drawn in onCta over the error-colored surface.
 */
@Composable
private fun ProductCardNotOrderableLabel(isNl: Boolean, extendedColors: GacExtendedColors) {
    Text(
        text = if (isNl) "Niet bestelbaar" else "Not orderable",
        style = MaterialTheme.typography.labelSmall,
        color = extendedColors.onCta,
        fontWeight = FontWeight.Black,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
    )
}

/**
 * Badge text in onCtaPrimary to match the ctaPrimary surface behind it.
 */
@Composable
private fun ProductCardTagLabel(extendedColors: GacExtendedColors, displayTag: String) {
    Text(
        text = displayTag,
        style = MaterialTheme.typography.labelSmall,
        color = extendedColors.onCtaPrimary,
        fontWeight = FontWeight.Black,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
    )
}

/**
 * Picks one of three labels: "+ Options" when orderable with customizable add-ons, "+ Add" when
 * orderable without them, and "N/A Unavailable" otherwise, each with a Dutch form chosen by isNl.
 */
@Composable
private fun ProductCardAddButtonLabel(isOrderable: Boolean, extendedColors: GacExtendedColors, isNl: Boolean, hasCustomizableAddons: Boolean) {
    if (isOrderable) {
        Text(text = "+", fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleSmall)
        Spacer(modifier = Modifier.width(3.dp))
        Text(
            text = when {
                // Only the wording changes here, because the click still goes to the same
                // onQuickAdd.
                hasCustomizableAddons -> if (isNl) "Opties" else "Options"
                else -> if (isNl) "Voeg toe" else "Add"
            },
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    } else {
        // Shown only while the button is disabled, so it takes the onCtaDisabled content color
        // from the button colors.
        Text(
            text = if (isNl) "N.B." else "N/A",
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.labelSmall
        )
        Spacer(modifier = Modifier.width(3.dp))
        Text(
            text = if (isNl) "Niet beschikbaar" else "Unavailable",
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/*
 * Small composables that draw the text and icon parts of a product card: a sold-out label, a tag
 * label and the contents of its order button. Each picks Dutch or English wording from isNl, and
 * the labels use onCtaPrimary, while the button text takes its colour from the surrounding
 * content.
 */
@Composable
private fun ProductCardSoldOutText(isNl: Boolean, colors: GacExtendedColors) {
    Text(
        text = if (isNl) "UITVERKOCHT" else "SOLD OUT",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
        color = colors.onCtaPrimary,
        fontSize = 9.sp,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 0.5.sp
    )
}

/** TAG TEXT */
@Composable
private fun ProductCardTagText(tag: String, colors: GacExtendedColors) {
    Text(
        text = tag,
        modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
        color = colors.onCtaPrimary,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold
    )
}

/** BUTTON CONTENT */
@Composable
private fun RowScope.ProductCardButtonContent(
    isOrderable: Boolean,
    colors: GacExtendedColors,
    isNl: Boolean,
    hasCustomizableAddons: Boolean
) {
    // The plus icon and its 4 dp gap appear only for orderable items, so a sold-out button shows
    // text alone.
    if (isOrderable) {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.onCtaPrimary
        )
        Spacer(modifier = Modifier.width(4.dp))
    }

    Text(
        text = when {
            // Orderability is checked first, so a sold-out item with customizable addons still
            // reads Sold Out; for example, isOrderable false, hasCustomizableAddons true and isNl
            // true gives Uitverkocht.
            !isOrderable -> if (isNl) "Uitverkocht" else "Sold Out"
            hasCustomizableAddons -> if (isNl) "Kies" else "Select"
            else -> if (isNl) "Toevoegen" else "Add"
        },
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

/*
 * Renders a tappable, full-width bar that calls onOpenCart when pressed. It shows the item count
 * in a translucent circle, a bag icon, a Dutch or English label and the formatted subtotal. Every
 * element draws in onCtaPrimary on a ctaPrimary background, so both colors come from the passed
 * GacExtendedColors. Because it is declared as an extension on AnimatedVisibilityScope, it can
 * only be called inside an AnimatedVisibility content block.
 */
// Sticky cart bar shown at the bottom of the menu, with its item count, cart icon and subtotal.
@Composable
internal fun AnimatedVisibilityScope.MenuStickyCartBar(
    colors: GacExtendedColors,
    onOpenCart: () -> Unit,
    cartSubtotal: Double,
    isNl: Boolean,
    cartItemCount: Int
) {
    // STICKY CART BAR
    Surface(
        onClick = onOpenCart,
        modifier = Modifier.fillMaxWidth().height(54.dp).testTag("menu_sticky_cart_bar"),
        shape = RoundedCornerShape(16.dp),
        color = colors.ctaPrimary,
        shadowElevation = 6.dp
    ) {
        // SpaceBetween pins the count, icon and label group to the start and the subtotal to the
        // end, whatever the bar width.
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The badge uses onCtaPrimary at 20% alpha, so it reads as a lighter tint of the
                // bar color rather than a separate color.
                Surface(
                    modifier = Modifier.size(28.dp),
                    shape = CircleShape,
                    color = colors.onCtaPrimary.copy(alpha = 0.2f)
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // The count is printed with plain toString, with no cap or abbreviation,
                        // so 0 shows as "0".
                        Text(cartItemCount.toString(), color = colors.onCtaPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(modifier = Modifier.width(10.dp))
                // The null contentDescription leaves the icon out of accessibility output, and the
                // text label next to it carries the meaning.
                Icon(Icons.Default.ShoppingBag, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.onCtaPrimary)
                Spacer(modifier = Modifier.width(6.dp))
                // isNl picks between only two labels, so any language other than Dutch gets
                // English.
                Text(
                    if (isNl) "Bekijk bestelling" else "View Order",
                    color = colors.onCtaPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // Locale.US forces a dot separator and two decimals whatever the device locale, so
            // 12.5 shows as "€12.50" and 3.456 as "€3.46". The euro sign is fixed for both
            // languages.
            Text(
                String.format(Locale.US, "€%.2f", cartSubtotal),
                color = colors.onCtaPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
    }
}

private fun readSelectedCategoryId(selectedCategoryId: MutableState<String>): String = selectedCategoryId.value

private fun writeSelectedCategoryId(selectedCategoryId: MutableState<String>, value: String) {
    selectedCategoryId.value = value
}

// One category filter chip; ids are compared ignoring case, like the product filter.
@Composable
private fun categoryChip(
    category: DynamicCategoryItem,
    selectedCategoryId: String,
    colors: GacExtendedColors,
    onClick: () -> Unit,
    isNl: Boolean
) {
    val isSelected = category.id.equals(selectedCategoryId, ignoreCase = true)
    FilterChip(
        selected = isSelected,
        onClick = onClick,
        label = {
            Text(
                text = category.displayName(isNl),
                fontSize = 13.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
            )
        },
        shape = RoundedCornerShape(20.dp),
        colors = FilterChipDefaults.filterChipColors(
            containerColor = colors.surfaceNested,
            labelColor = colors.textBody,
            selectedContainerColor = colors.accent,
            selectedLabelColor = colors.onCtaPrimary
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = isSelected,
            borderColor = if (isSelected) colors.accent else colors.border
        )
    )
}

/**
 * "+ Add" puts one plain item in the cart; a product with add-ons to choose opens the dialog, like
 * a tap on the card.
 */
@Composable
private fun MenuProductRow(
    product: ProductItem,
    isNl: Boolean,
    saucesAndExtras: List<SauceExtraItem>,
    onClick: () -> Unit
) {
    val hasCustomizableAddons = saucesAndExtras.any { it.isVisibleToCustomer() && it.isApplicableTo(product) }
    ProductCard(
        product = product,
        isNl = isNl,
        isOrderable = product.isOrderable,
        hasCustomizableAddons = hasCustomizableAddons,
        onItemClick = onClick,
        onQuickAdd = { if (hasCustomizableAddons) onClick() else OrderRepository.addToCart(product, 1) }
    )
}

private fun formatPrice(amount: Double): String = String.format(Locale.US, "€%.2f", amount)
