/*
 * Holds the shop's shared ordering state in one process-wide object: the cart, dining option,
 * language and the live catalog, each exposed read-only as a StateFlow for observers. Catalog data
 * is pushed in through the update methods, and updateLiveProducts switches every product read from
 * the bundled ProductCatalogRepository list to the live list. Until that happens, overlays can
 * patch prices, names and availability onto the bundled list. Cart methods change lines by lineId
 * through atomic StateFlow updates and look up live data to decide what may be added and at what
 * base price. validateCart only reports problems, while applyLivePricesToCart and
 * removeUnavailableItemsAndAddons rewrite lines against live data, and the total methods read the
 * current cart snapshot.
 */
package com.example.data

import com.example.model.AppLanguage
import com.example.model.AvailabilityStatus
import com.example.model.CartItem
import com.example.model.CartValidationIssue
import com.example.model.CartValidationIssueCode
import com.example.model.CartValidationResult
import com.example.model.CatalogSyncState
import com.example.model.CustomerOrder
import com.example.model.DiningOption
import com.example.model.DynamicCategoryItem
import com.example.model.LiveProductOverlay
import com.example.model.ProductItem
import com.example.model.ReorderSummary
import com.example.model.SauceExtraItem
import com.example.model.SelectedCartAddon

import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * A Kotlin object has one instance, so every caller reads and writes the same cart and catalog
 * flows.
 */
object OrderRepository {

    /**
     * Cart lines in insertion order; update, quantity and remove calls find a line by its lineId.
     */
    private val _cartItems = MutableStateFlow<List<CartItem>>(emptyList())
    val cartItems: StateFlow<List<CartItem>> = _cartItems.asStateFlow()

    /**
     * Starts as TAKEAWAY; only DELIVERY makes getDeliveryFee charge anything.
     */
    private val _diningOption = MutableStateFlow(DiningOption.TAKEAWAY)
    val diningOption: StateFlow<DiningOption> = _diningOption.asStateFlow()

    /**
     * Read when option labels are built from add-ons, so labels take the language current at that
     * moment and are not rebuilt when the language changes later.
     */
    private val _language = MutableStateFlow(AppLanguage.NL)
    val language: StateFlow<AppLanguage> = _language.asStateFlow()

    // Live product overlays (live catalog source)
    private val _liveOverlays = MutableStateFlow<Map<String, LiveProductOverlay>>(emptyMap())
    val liveOverlays: StateFlow<Map<String, LiveProductOverlay>> = _liveOverlays.asStateFlow()
    /**
     * Set true only by updateLiveProducts and back to false only by resetLiveCatalogForTest; once
     * true, product reads use _liveProducts even when that list is empty.
     */
    private val _hasLiveCatalog = MutableStateFlow(false)
    val hasLiveCatalog: StateFlow<Boolean> = _hasLiveCatalog.asStateFlow()

    private val _liveProducts = MutableStateFlow<List<ProductItem>>(emptyList())
    val liveProducts: StateFlow<List<ProductItem>> = _liveProducts.asStateFlow()

    private val _liveCategories = MutableStateFlow<List<DynamicCategoryItem>>(emptyList())
    val liveCategories: StateFlow<List<DynamicCategoryItem>> = _liveCategories.asStateFlow()

    // Sauce/extra add-ons from the live catalog
    private val _liveSaucesAndExtras = MutableStateFlow<List<SauceExtraItem>>(emptyList())
    val liveSaucesAndExtras: StateFlow<List<SauceExtraItem>> = _liveSaucesAndExtras.asStateFlow()

    /**
     * Starts from CatalogSyncState's defaults; updateLiveProducts and updateCatalogSyncState are
     * the only writers apart from the reset.
     */
    private val _catalogSyncState = MutableStateFlow(CatalogSyncState())
    val catalogSyncState: StateFlow<CatalogSyncState> = _catalogSyncState.asStateFlow()

    fun setLanguage(lang: AppLanguage) {
        _language.value = lang
    }

    fun setDiningOption(option: DiningOption) {
        _diningOption.value = option
    }

    /**
     * Replaces the whole map; if two overlays share an id, associateBy keeps the later one. The
     * next updateLiveProducts overwrites this map with overlays built from the products.
     */
    fun updateLiveOverlays(overlays: List<LiveProductOverlay>) {
        _liveOverlays.value = overlays.associateBy { it.id }
    }

    /**
     * Stores the products sorted by sortOrder and then by lowercase English name, turns on the
     * live catalog, and rebuilds the overlay map so that it mirrors the live list. An overlay's
     * isAvailable comes from the product's isOrderable.
     */
    fun updateLiveProducts(products: List<ProductItem>, syncedFromServer: Boolean = true) {
        _liveProducts.value = products.sortedWith(compareBy({ it.sortOrder }, { it.nameEn.lowercase() }))
        _hasLiveCatalog.value = true
        _liveOverlays.value = products.associate { item ->
            item.id to LiveProductOverlay(
                id = item.id,
                basePrice = item.basePrice,
                isAvailable = item.isOrderable,
                isArchived = item.isArchived,
                isComingSoon = item.isComingSoonPreview,
                nameEn = item.nameEn,
                nameNl = item.nameNl,
                descriptionEn = item.descriptionEn,
                descriptionNl = item.descriptionNl
            )
        }
        _catalogSyncState.update {
            // isSyncedFromServer stays true once any server sync has happened. lastSyncedAtMs keeps
            // the previous timestamp when this update did not come from the server.
            it.copy(
                isLoading = false,
                isSyncedFromServer = it.isSyncedFromServer || syncedFromServer,
                isRefreshing = false,
                errorMessage = null,
                lastSyncedAtMs = if (syncedFromServer) System.currentTimeMillis() else it.lastSyncedAtMs
            )
        }
    }

    /**
     * Sorted by sortOrder only; getEffectiveCategories sorts again with the English name as a
     * tie-break.
     */
    fun updateLiveCategories(categories: List<DynamicCategoryItem>) {
        _liveCategories.value = categories.sortedBy { it.sortOrder }
    }

    fun updateLiveSaucesAndExtras(addons: List<SauceExtraItem>) {
        _liveSaucesAndExtras.value = addons.sortedWith(compareBy({ it.sortOrder }, { it.nameEn.lowercase() }))
    }

    /**
     * MutableStateFlow.update retries the transform if another writer gets in first, so the
     * transform may run more than once and should not have side effects.
     */
    fun updateCatalogSyncState(transform: (CatalogSyncState) -> CatalogSyncState) {
        _catalogSyncState.update(transform)
    }

    /**
     * Returns every live field to its initial value, so getEffectiveCatalog falls back to the
     * bundled products afterwards.
     */
    fun resetLiveCatalogForTest() {
        _hasLiveCatalog.value = false
        _liveProducts.value = emptyList()
        _liveCategories.value = emptyList()
        _liveSaucesAndExtras.value = emptyList()
        _liveOverlays.value = emptyMap()
        _catalogSyncState.value = CatalogSyncState()
    }

    /**
     * Picks one of three sources. With a live catalog it returns only the live products visible to
     * customers. Without one and with no overlays it returns the bundled list unchanged. Otherwise
     * each bundled product is patched by its overlay, archived ones are dropped, and overlays
     * whose id has no bundled product are ignored.
     */
    fun getEffectiveCatalog(): List<ProductItem> {
        if (_hasLiveCatalog.value) {
            return _liveProducts.value
                .filter { it.isVisibleToCustomer }
                .sortedWith(compareBy({ it.sortOrder }, { it.nameEn.lowercase() }))
        }

        val overlays = _liveOverlays.value
        if (overlays.isEmpty()) return ProductCatalogRepository.products

        return ProductCatalogRepository.products.mapNotNull { base ->
            val overlay = overlays[base.id]
            // A bundled product without an overlay passes through as it is.
            if (overlay == null) {
                base
            } else if (overlay.isArchived) {
                null
            } else {
                // Blank or empty overlay texts keep the bundled text. Availability becomes
                // AVAILABLE or SOLD_OUT only, so a bundled product marked UNAVAILABLE shows as
                // AVAILABLE when its overlay is available.
                base.copy(
                    basePrice = overlay.basePrice,
                    nameEn = overlay.nameEn?.takeIf { it.isNotBlank() } ?: base.nameEn,
                    nameNl = overlay.nameNl?.takeIf { it.isNotBlank() } ?: base.nameNl,
                    descriptionEn = overlay.descriptionEn?.takeIf { it.isNotBlank() } ?: base.descriptionEn,
                    descriptionNl = overlay.descriptionNl?.takeIf { it.isNotBlank() } ?: base.descriptionNl,
                    isComingSoonPreview = overlay.isComingSoon,
                    availabilityStatus = if (overlay.isAvailable) AvailabilityStatus.AVAILABLE else AvailabilityStatus.SOLD_OUT
                )
            }
        }
    }

    /**
     * Returns the active live categories followed by categories made up for visible live products
     * whose categoryId matches no live category. If no live category is active, INITIAL_DEFAULTS
     * is returned and products are not consulted.
     */
    fun getEffectiveCategories(): List<DynamicCategoryItem> {
        val allLive = _liveCategories.value
        val activeLive = allLive
            .filter { it.isActive }
            .sortedWith(compareBy({ it.sortOrder }, { it.nameEn.lowercase() }))

        if (activeLive.isEmpty()) return DynamicCategoryItem.INITIAL_DEFAULTS

        // Built from all live categories, inactive ones included, so a product in an inactive
        // category does not get a made-up category. Ids are compared in lowercase.
        val knownIds = allLive.map { it.id.lowercase() }.toSet()
        // A default entry whose id matches ignoring case is reused with its own sortOrder.
        // Otherwise a name is made from the id: "spicy_wraps" becomes "Spicy wraps". With 3 active
        // categories, the first such orphan gets sortOrder 4. Orphans are appended and not sorted
        // in with the active list.
        val orphanProductCats = _liveProducts.value
            .filter { it.isVisibleToCustomer }
            .map { it.categoryId.trim() }
            .filter { it.isNotBlank() && it.lowercase() !in knownIds }
            .distinctBy { it.lowercase() }
            .mapIndexed { index, catId ->
                DynamicCategoryItem.INITIAL_DEFAULTS.firstOrNull { it.id.equals(catId, ignoreCase = true) }
                    ?: DynamicCategoryItem(
                        id = catId,
                        nameEn = catId.replace('_', ' ').replaceFirstChar { it.uppercase() },
                        nameNl = catId.replace('_', ' ').replaceFirstChar { it.uppercase() },
                        sortOrder = (activeLive.size + index + 1),
                        isActive = true
                    )
            }

        return activeLive + orphanProductCats
    }

    /**
     * Only the live add-on list is used, so this stays empty until updateLiveSaucesAndExtras has
     * run. The result keeps add-ons that are visible and applicable to the given product.
     */
    fun getAddonsForProduct(product: ProductItem): List<SauceExtraItem> {
        return _liveSaucesAndExtras.value
            .filter { it.isVisibleToCustomer() && it.isApplicableTo(product) }
            .sortedWith(compareBy({ it.sortOrder }, { it.nameEn.lowercase() }))
    }

    /**
     * With a live catalog, this searches the full live list, including hidden and archived
     * products. Otherwise it searches the effective catalog, where archived products are already
     * dropped.
     */
    fun findLiveProduct(productId: String): ProductItem? {
        if (_hasLiveCatalog.value) return _liveProducts.value.firstOrNull { it.id == productId }
        return getEffectiveCatalog().firstOrNull { it.id == productId }
    }

    /**
     * With a live catalog, an unknown id is not orderable. Without one, a product with no overlay
     * counts as orderable without looking at its bundled status. An overlay must be available, not
     * archived and not coming soon.
     */
    fun isProductOrderable(productId: String): Boolean {
        if (_hasLiveCatalog.value) {
            val live = _liveProducts.value.firstOrNull { it.id == productId } ?: return false
            return live.isOrderable
        }

        val overlay = _liveOverlays.value[productId] ?: return true
        return overlay.isAvailable && !overlay.isArchived && !overlay.isComingSoon
    }

    /**
     * Non-orderable products are ignored without any signal. The line keeps the caller's product
     * but takes the live base price. quantity is added as given, without any check for zero or
     * negative values.
     */
    fun addToCart(
        product: ProductItem,
        quantity: Int = 1,
        extraCheese: Boolean = false,
        extraSauce: Boolean = false,
        notes: String = "",
        selectedOptionLabels: List<String> = emptyList(),
        overrideUnitPrice: Double? = null,
        selectedAddons: List<SelectedCartAddon> = emptyList()
    ) {
        if (!isProductOrderable(product.id)) return
        val liveProd = findLiveProduct(product.id) ?: product
        val resolvedProduct = if (liveProd.basePrice != product.basePrice) {
            product.copy(basePrice = liveProd.basePrice)
        } else {
            product
        }

        // Sorting by id lets the same add-ons chosen in a different order match an existing line.
        val normalizedAddons = selectedAddons.sortedBy { it.id }
        // Labels supplied by the caller take precedence. Otherwise each add-on becomes its name,
        // plus the price when it is above zero, e.g. "Garlic (+€0.50)".
        val normalizedLabels = selectedOptionLabels.ifEmpty {
            normalizedAddons.map { addon ->
                val name = addon.displayName(_language.value == AppLanguage.NL)
                if (addon.price > 0.0) "$name (+${formatEuro(addon.price)})" else name
            }
        }
        // Trimmed before matching, so notes that differ only by surrounding spaces merge into one
        // line.
        val cleanNotes = notes.trim()

        // A line matches when product id, both legacy flags, the trimmed notes, the add-on ids and
        // the labels are all equal. On a match only the quantity grows, so this call's
        // overrideUnitPrice and resolved price do not reach that line.
        _cartItems.update { currentList ->
            val existingItemIndex = currentList.indexOfFirst { item ->
                item.product.id == resolvedProduct.id &&
                    item.extraCheese == extraCheese &&
                    item.extraSauce == extraSauce &&
                    item.notes == cleanNotes &&
                    item.selectedAddons.map { it.id } == normalizedAddons.map { it.id } &&
                    item.selectedOptionLabels == normalizedLabels
            }

            if (existingItemIndex >= 0) {
                val updatedList = currentList.toMutableList()
                val item = updatedList[existingItemIndex]
                updatedList[existingItemIndex] = item.copy(quantity = item.quantity + quantity)
                updatedList
            } else {
                currentList + CartItem(
                    product = resolvedProduct,
                    quantity = quantity,
                    notes = cleanNotes,
                    extraCheese = extraCheese,
                    extraSauce = extraSauce,
                    selectedOptionLabels = normalizedLabels,
                    overrideUnitPrice = overrideUnitPrice,
                    selectedAddons = normalizedAddons
                )
            }
        }
    }

    /**
     * A quantity of zero or less removes the line. Otherwise the line is rebuilt from the given
     * add-ons. Its labels come only from those add-ons, so an empty add-on list clears earlier
     * labels. The legacy cheese and sauce flags and overrideUnitPrice are reset, and the line is
     * not merged with identical lines. An unknown lineId changes nothing.
     */
    fun updateCartItem(
        lineId: String,
        quantity: Int,
        selectedAddons: List<SelectedCartAddon>,
        notes: String
    ) {
        if (quantity <= 0) {
            _cartItems.update { currentList ->
                currentList.filter { it.lineId != lineId }
            }
            return
        }

        val normalizedAddons = selectedAddons.sortedBy { it.id }
        val normalizedLabels = normalizedAddons.map { addon ->
            val name = addon.displayName(_language.value == AppLanguage.NL)
            if (addon.price > 0.0) "$name (+${formatEuro(addon.price)})" else name
        }

        _cartItems.update { currentList ->
            currentList.map { item ->
                if (item.lineId == lineId) {
                    // Refreshes the whole product from live data, falling back to the stored
                    // product when the lookup finds nothing.
                    val liveProduct = findLiveProduct(item.product.id) ?: item.product
                    item.copy(
                        product = liveProduct,
                        quantity = quantity,
                        notes = notes.trim(),
                        extraCheese = false,
                        extraSauce = false,
                        selectedOptionLabels = normalizedLabels,
                        overrideUnitPrice = null,
                        selectedAddons = normalizedAddons
                    )
                } else {
                    item
                }
            }
        }
    }

    /**
     * Sets an absolute quantity rather than adding to it; zero or less removes the line. Product,
     * add-ons and prices stay as they are.
     */
    fun updateQuantity(item: CartItem, newQuantity: Int) {
        if (newQuantity <= 0) {
            removeItem(item)
            return
        }

        _cartItems.update { currentList ->
            currentList.map {
                if (it.lineId == item.lineId) it.copy(quantity = newQuantity) else it
            }
        }
    }

    fun removeItem(item: CartItem) {
        _cartItems.update { currentList ->
            currentList.filter { it.lineId != item.lineId }
        }
    }

    fun clearCart() {
        _cartItems.value = emptyList()
    }

    /**
     * Only reads the cart and returns its issues; it changes nothing. An empty cart, or no live
     * products and no overlays, counts as valid. Each line stops at its first product problem, and
     * any bad add-on skips the price check for that line. Because add-ons are looked up only in
     * the live add-on list, every chosen add-on is reported as not found when that list is empty.
     */
    fun validateCart(isNl: Boolean): CartValidationResult {
        val items = _cartItems.value
        if (items.isEmpty()) return CartValidationResult(valid = true)
        if (!_hasLiveCatalog.value && _liveOverlays.value.isEmpty()) return CartValidationResult(valid = true)

        val issues = mutableListOf<CartValidationIssue>()
        val liveProductsById = if (_hasLiveCatalog.value) {
            _liveProducts.value.associateBy { it.id }
        } else {
            // Archived products are already filtered out of the effective catalog, so they come
            // back as PRODUCT_NOT_FOUND.
            getEffectiveCatalog().associateBy { it.id }
        }
        val liveAddonsById = _liveSaucesAndExtras.value.associateBy { it.id }

        for (item in items) {
            val liveProduct = liveProductsById[item.product.id]
            // Uses the name stored in the cart, because the live product may be missing.
            val productName = item.product.displayName(isNl)

            if (liveProduct == null || liveProduct.isArchived) {
                issues.add(
                    CartValidationIssue(
                        code = CartValidationIssueCode.PRODUCT_NOT_FOUND,
                        lineId = item.lineId,
                        productId = item.product.id,
                        productName = productName,
                        message = if (isNl) "$productName staat niet meer op het menu." else "$productName is no longer on the menu."
                    )
                )
                continue
            }

            val liveName = liveProduct.displayName(isNl)
            if (liveProduct.availabilityStatus == AvailabilityStatus.SOLD_OUT) {
                issues.add(
                    CartValidationIssue(
                        code = CartValidationIssueCode.PRODUCT_SOLD_OUT,
                        lineId = item.lineId,
                        productId = liveProduct.id,
                        productName = liveName,
                        message = if (isNl) "$liveName is momenteel uitverkocht." else "$liveName is currently sold out."
                    )
                )
                continue
            }

            if (liveProduct.availabilityStatus == AvailabilityStatus.UNAVAILABLE) {
                issues.add(
                    CartValidationIssue(
                        code = CartValidationIssueCode.PRODUCT_UNAVAILABLE,
                        lineId = item.lineId,
                        productId = liveProduct.id,
                        productName = liveName,
                        message = if (isNl) "$liveName is momenteel niet beschikbaar." else "$liveName is currently unavailable."
                    )
                )
                continue
            }

            var expectedAddonsTotal = 0.0
            var hasInvalidAddon = false
            // A single add-on can add at most one issue, checked in this order: missing, sold out,
            // unavailable, not applicable.
            for (selectedAddon in item.selectedAddons) {
                val liveAddon = liveAddonsById[selectedAddon.id]
                val addonName = liveAddon?.displayName(isNl) ?: selectedAddon.displayName(isNl)
                when {
                    liveAddon == null -> {
                        hasInvalidAddon = true
                        issues.add(
                            CartValidationIssue(
                                code = CartValidationIssueCode.ADDON_NOT_FOUND,
                                lineId = item.lineId,
                                productId = liveProduct.id,
                                addonId = selectedAddon.id,
                                addonName = addonName,
                                productName = liveName,
                                message = if (isNl) "$addonName bij $liveName is niet meer beschikbaar." else "$addonName for $liveName is no longer available."
                            )
                        )
                    }
                    liveAddon.availabilityStatus == AvailabilityStatus.SOLD_OUT -> {
                        hasInvalidAddon = true
                        issues.add(
                            CartValidationIssue(
                                code = CartValidationIssueCode.ADDON_SOLD_OUT,
                                lineId = item.lineId,
                                productId = liveProduct.id,
                                addonId = liveAddon.id,
                                addonName = addonName,
                                productName = liveName,
                                message = if (isNl) "$addonName bij $liveName is uitverkocht." else "$addonName for $liveName is sold out."
                            )
                        )
                    }
                    liveAddon.availabilityStatus == AvailabilityStatus.UNAVAILABLE -> {
                        hasInvalidAddon = true
                        issues.add(
                            CartValidationIssue(
                                code = CartValidationIssueCode.ADDON_UNAVAILABLE,
                                lineId = item.lineId,
                                productId = liveProduct.id,
                                addonId = liveAddon.id,
                                addonName = addonName,
                                productName = liveName,
                                message = if (isNl) "$addonName bij $liveName is niet beschikbaar." else "$addonName for $liveName is unavailable."
                            )
                        )
                    }
                    !liveAddon.isApplicableTo(liveProduct) -> {
                        hasInvalidAddon = true
                        issues.add(
                            CartValidationIssue(
                                code = CartValidationIssueCode.ADDON_NOT_ALLOWED_FOR_PRODUCT,
                                lineId = item.lineId,
                                productId = liveProduct.id,
                                addonId = liveAddon.id,
                                addonName = addonName,
                                productName = liveName,
                                message = if (isNl) "$addonName kan niet meer gekozen worden bij $liveName." else "$addonName is no longer valid for $liveName."
                            )
                        )
                    }
                    else -> expectedAddonsTotal += liveAddon.price
                }
            }

            if (hasInvalidAddon) continue

            // Lines with add-ons expect base plus live add-on prices. Lines without them use the
            // legacy extras: base 8.50 with cheese and sauce gives 8.50 + 1.00 + 0.75 = 10.25.
            val expectedUnitPrice = when {
                item.selectedAddons.isNotEmpty() -> liveProduct.basePrice + expectedAddonsTotal
                else -> {
                    var legacyPrice = liveProduct.basePrice
                    if (item.extraCheese) legacyPrice += 1.0
                    if (item.extraSauce) legacyPrice += 0.75
                    legacyPrice
                }
            }
            // The tolerance absorbs floating-point noise. A stored 10.00 against an expected 10.25
            // differs by 0.25 and is reported, while 10.249 against 10.25 is not.
            if (kotlin.math.abs(expectedUnitPrice - item.unitPrice) > 0.015) {
                issues.add(
                    CartValidationIssue(
                        code = CartValidationIssueCode.PRICE_CHANGED,
                        lineId = item.lineId,
                        productId = liveProduct.id,
                        productName = liveName,
                        previousUnitPrice = item.unitPrice,
                        liveUnitPrice = expectedUnitPrice,
                        message = if (isNl) "Prijs van $liveName gewijzigd: ${formatEuro(item.unitPrice)} → ${formatEuro(expectedUnitPrice)}." else "Price of $liveName changed: ${formatEuro(item.unitPrice)} → ${formatEuro(expectedUnitPrice)}."
                    )
                )
            }
        }

        return CartValidationResult(
            valid = issues.isEmpty(),
            issues = issues
        )
    }

    /**
     * Refreshes products and add-ons from the live lists without checking availability. A product
     * or add-on missing from those lists keeps its stored copy, so nothing is removed. Labels are
     * rebuilt only for lines that have add-ons, and overrideUnitPrice is cleared on every line so
     * the line price follows live data.
     */
    fun applyLivePricesToCart() {
        val liveProductsById = _liveProducts.value.associateBy { it.id }
        val liveAddonsById = _liveSaucesAndExtras.value.associateBy { it.id }
        val isNl = _language.value == AppLanguage.NL
        _cartItems.update { currentList ->
            currentList.map { item ->
                val liveProduct = liveProductsById[item.product.id] ?: item.product
                val updatedAddons = item.selectedAddons.map { addon ->
                    val liveAddon = liveAddonsById[addon.id]
                    if (liveAddon != null) {
                        addon.copy(
                            kind = liveAddon.kind,
                            nameEn = liveAddon.nameEn,
                            nameNl = liveAddon.nameNl,
                            price = liveAddon.price
                        )
                    } else {
                        addon
                    }
                }
                val updatedLabels = if (updatedAddons.isNotEmpty()) {
                    updatedAddons.map { addon ->
                        val name = addon.displayName(isNl)
                        if (addon.price > 0.0) "$name (+${formatEuro(addon.price)})" else name
                    }
                } else {
                    item.selectedOptionLabels
                }
                item.copy(
                    product = liveProduct,
                    selectedOptionLabels = updatedLabels,
                    overrideUnitPrice = null,
                    selectedAddons = updatedAddons
                )
            }
        }
    }

    /**
     * Drops lines whose product can no longer be ordered and trims their add-ons to live,
     * orderable ones applicable to the product. The legacy cheese and sauce flags are left as they
     * are.
     */
    fun removeUnavailableItemsAndAddons() {
        val liveProductsById = _liveProducts.value.associateBy { it.id }
        val liveAddonsById = _liveSaucesAndExtras.value.associateBy { it.id }
        val isNl = _language.value == AppLanguage.NL
        _cartItems.update { currentList ->
            currentList.mapNotNull { item ->
                val liveProduct = liveProductsById[item.product.id]
                // With a live catalog, a missing live product removes the line. Without one, the
                // overlay rules of isProductOrderable decide.
                if (_hasLiveCatalog.value) {
                    if (liveProduct == null || !liveProduct.isOrderable) return@mapNotNull null
                } else if (!isProductOrderable(item.product.id)) {
                    return@mapNotNull null
                }

                val product = liveProduct ?: item.product
                val updatedAddons = item.selectedAddons.mapNotNull { addon ->
                    val liveAddon = liveAddonsById[addon.id] ?: return@mapNotNull null
                    if (!liveAddon.isOrderable() || !liveAddon.isApplicableTo(product)) return@mapNotNull null
                    SelectedCartAddon(
                        id = liveAddon.id,
                        kind = liveAddon.kind,
                        nameEn = liveAddon.nameEn,
                        nameNl = liveAddon.nameNl,
                        price = liveAddon.price
                    )
                }
                // Lines that had add-ons get labels rebuilt from the remaining ones, which may
                // leave them empty; lines without add-ons keep their original labels.
                val updatedLabels = if (item.selectedAddons.isNotEmpty()) {
                    updatedAddons.map { addon ->
                        val name = addon.displayName(isNl)
                        if (addon.price > 0.0) "$name (+${formatEuro(addon.price)})" else name
                    }
                } else {
                    item.selectedOptionLabels
                }
                item.copy(
                    product = product,
                    selectedOptionLabels = updatedLabels,
                    overrideUnitPrice = null,
                    selectedAddons = updatedAddons
                )
            }
        }
    }

    /**
     * The default catalog is computed at call time. Previous items that are missing or not
     * orderable are reported by name. Add-ons that are dropped are removed silently and are not
     * counted as unavailable. If at least one item matches, the cart is replaced rather than
     * merged; otherwise it stays unchanged.
     */
    fun reorderFromOrder(
        previousOrder: CustomerOrder,
        catalog: List<ProductItem> = getEffectiveCatalog()
    ): ReorderSummary {
        val reorderedItems = mutableListOf<CartItem>()
        val unavailableItems = mutableListOf<String>()
        var priceChangedCount = 0
        val liveAddonsById = _liveSaucesAndExtras.value.associateBy { it.id }
        val isNl = _language.value == AppLanguage.NL

        for (prevItem in previousOrder.items) {
            val matchedProduct = catalog.firstOrNull { it.id == prevItem.productId }
            // A product must both appear in the given catalog and pass isProductOrderable, so a
            // custom catalog cannot override availability.
            if (matchedProduct == null || !isProductOrderable(matchedProduct.id)) {
                unavailableItems.add(prevItem.name)
                continue
            }

            val matchedAddons = if (prevItem.selectedAddons.isNotEmpty()) {
                prevItem.selectedAddons.mapNotNull { selected ->
                    val liveAddon = liveAddonsById[selected.id] ?: return@mapNotNull null
                    if (!liveAddon.isOrderable() || !liveAddon.isApplicableTo(matchedProduct)) return@mapNotNull null
                    SelectedCartAddon(
                        id = liveAddon.id,
                        kind = liveAddon.kind,
                        nameEn = liveAddon.nameEn,
                        nameNl = liveAddon.nameNl,
                        price = liveAddon.price
                    )
                }
            } else {
                emptyList()
            }

            // Legacy orders without add-ons: infer the extras from the option labels
            val hasCheese = prevItem.selectedAddons.isEmpty() && prevItem.selectedOptions.any {
                it.contains("cheese", ignoreCase = true) || it.contains("cheddar", ignoreCase = true)
            }
            // Matching is by substring and ignores case, e.g. "Extra cheddar" sets the cheese flag
            // and "Garlic saus" sets the sauce flag.
            val hasSauce = prevItem.selectedAddons.isEmpty() && prevItem.selectedOptions.any {
                it.contains("sauce", ignoreCase = true) || it.contains("saus", ignoreCase = true)
            }
            // Orders that had add-ons get labels rebuilt from the add-ons that survived, in the
            // current language; others keep their stored option texts.
            val optionLabels = if (prevItem.selectedAddons.isNotEmpty()) {
                matchedAddons.map { addon ->
                    val name = addon.displayName(isNl)
                    if (addon.price > 0.0) "$name (+${formatEuro(addon.price)})" else name
                }
            } else {
                prevItem.selectedOptions
            }

            val cartItem = CartItem(
                product = matchedProduct,
                quantity = prevItem.quantity.coerceAtLeast(1),
                notes = prevItem.notes,
                extraCheese = hasCheese,
                extraSauce = hasSauce,
                selectedOptionLabels = optionLabels,
                selectedAddons = matchedAddons
            )

            // Counts lines whose new unit price differs from the previous order by more than one
            // cent.
            if (kotlin.math.abs(cartItem.unitPrice - prevItem.unitPrice) > 0.01) {
                priceChangedCount++
            }
            reorderedItems.add(cartItem)
        }

        if (reorderedItems.isNotEmpty()) {
            _cartItems.value = reorderedItems
        }

        return ReorderSummary(
            addedItems = reorderedItems,
            unavailableItemNames = unavailableItems,
            priceChangedCount = priceChangedCount
        )
    }

    /**
     * The sum of line totals, without the delivery fee.
     */
    fun getSubtotal(): Double {
        return _cartItems.value.sumOf { it.totalPrice }
    }

    /**
     * The fee applies only to DELIVERY; the default of 2.50 is used when no configured fee is
     * passed.
     */
    fun getDeliveryFee(configuredDeliveryFee: Double = 2.50): Double {
        return if (_diningOption.value == DiningOption.DELIVERY) configuredDeliveryFee else 0.0
    }

    /**
     * Takes the 9% share already included in a gross amount: 10.90 × 0.09 / 1.09 = 0.90. By
     * default it uses getTotal, which leaves out the delivery fee.
     */
    fun getBtwAmount(total: Double = getTotal()): Double {
        return total * (0.09 / 1.09)
    }

    fun getTotal(): Double {
        return getSubtotal()
    }

    /**
     * The amount including delivery; getTotal and getSubtotal leave the fee out.
     */
    fun getOrderTotal(configuredDeliveryFee: Double = 2.50): Double {
        return getSubtotal() + getDeliveryFee(configuredDeliveryFee)
    }

    /**
     * Counts units, not lines: lines with quantities 2 and 3 give 5.
     */
    fun getItemCount(): Int {
        return _cartItems.value.sumOf { it.quantity }
    }

    /**
     * Locale.US fixes the decimal point, so 0.5 becomes "€0.50" whatever the device locale is.
     */
    private fun formatEuro(amount: Double): String {
        return String.format(Locale.US, "\u20ac%.2f", amount)
    }
}
