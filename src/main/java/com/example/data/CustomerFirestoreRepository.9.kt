package com.example.data

import com.example.model.AddonKind
import com.example.model.AvailabilityStatus
import com.example.model.CartItem
import com.example.model.CartValidationResult
import com.example.model.DiningOption
import com.example.model.DynamicCategoryItem
import com.example.model.ProductAddonMode
import com.example.model.ProductCategory
import com.example.model.ProductItem
import com.example.model.SauceExtraItem
import com.example.notifications.GacNotificationManager
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ListenerRegistration
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class CustomerFirestoreRepository {

    private var activeUserUid: String? = null
    private var addressesListener: ListenerRegistration? = null
    private var categoriesListener: ListenerRegistration? = null
    private var ordersListener: ListenerRegistration? = null
    private var productsListener: ListenerRegistration? = null
    private var profileListener: ListenerRegistration? = null
    private var promosListener: ListenerRegistration? = null
    private var saucesListener: ListenerRegistration? = null
    private var settingsListener: ListenerRegistration? = null
    private var usingFallbackOrdersQuery = false

    private val _ordersLoading = MutableStateFlow(false)
    private val _ordersError = MutableStateFlow<FirestoreDiagnosticException?>(null)

    private suspend fun validateOrderOnServer(
        diningOption: DiningOption,
        cartItems: List<CartItem>,
        languageCode: String = "nl",
        idToken: String? = null
    ): CartValidationResult? {
        // Without a worker base URL no request is made and the result is null, so callers must
        // treat null as "no server validation ran", not as a rejection.
        val base = GacNotificationManager.resolveWorkerBaseUrl() ?: return null
        val endpoint = "$base/api/orders/validate"
        return withContext(Dispatchers.IO) {
            orderEligibilityRepository.requestOrderValidation(
                diningOption = diningOption,
                cartItems = cartItems,
                endpoint = endpoint,
                idToken = idToken,
                languageCode = languageCode
            )
        }
    }

    private suspend fun triggerOrderReceivedNotification(
        orderId: String,
        languageCode: String = "nl",
        idToken: String? = null
    ) {
        // With no worker base URL the notification is skipped silently and no error reaches the
        // caller.
        val base = GacNotificationManager.resolveWorkerBaseUrl() ?: return
        val endpoint = "$base/api/push/order-status"
        withContext(Dispatchers.IO) {
            paymentStatusRefreshRepository.requestOrderReceivedNotification(
                orderId = orderId,
                endpoint = endpoint,
                idToken = idToken,
                languageCode = languageCode
            )
        }
    }

    fun release() {
        stopPublicCatalogListeners()
        stopUserListeners()
    }

    private fun stopPublicCatalogListeners() {
        // Each handle is nulled after removal, so repeated calls are no-ops.
        productsListener?.remove()
        productsListener = null
        categoriesListener?.remove()
        categoriesListener = null
        saucesListener?.remove()
        saucesListener = null
        promosListener?.remove()
        promosListener = null
        settingsListener?.remove()
        settingsListener = null
    }

    fun stopUserListeners() {
        // Clearing the user id and the fallback-query flag keeps the next user's listeners from
        // inheriting this session's state, so they start again on the primary orders query.
        activeUserUid = null
        usingFallbackOrdersQuery = false
        profileListener?.remove()
        profileListener = null
        addressesListener?.remove()
        addressesListener = null
        ordersListener?.remove()
        ordersListener = null
        // Loading and error flags are reset so the UI never shows the previous user's orders
        // spinner or error.
        _ordersLoading.value = false
        _ordersError.value = null
        clearAllListenerErrors()
    }

    // Returns null when the price is missing or both localized names are blank.
    private fun parseProductItem(doc: DocumentSnapshot): ProductItem? {
        // Number covers both integer and floating values, so 5 and 5.0 both parse; a missing or
        // non-numeric price drops the product.
        val basePrice = (doc.get("basePrice") as? Number)?.toDouble()
        if (basePrice == null) {
            return null
        }

        val nameMap = doc.get("name") as? Map<*, *>
        val descriptionMap = doc.get("description") as? Map<*, *>
        val tagsMap = doc.get("tags") as? Map<*, *>

        // A missing category defaults to "burgers"; the value is trimmed and lowercased, so "
        // Drinks " becomes "drinks", matching the lowercased ids from parseCategoryItem.
        val category = (doc.getString("category") ?: "burgers").trim().lowercase(Locale.ROOT)
        val normalizedCategory = category
        val isArchived = doc.getBoolean("isArchived") ?: false
        val isAvailable = doc.getBoolean("isAvailable")
        val availabilityStatus = AvailabilityStatus.fromFirestore(
            value = doc.getString("availabilityStatus"),
            legacyIsAvailable = isAvailable,
            legacyIsArchived = isArchived
        )
        val nameEn = (nameMap?.get("en") as? String)?.trim().orEmpty()
        val nameNl = (nameMap?.get("nl") as? String)?.trim().orEmpty()
        // A product needs one usable name; the blank language then copies the other, as
        // descriptions do.
        if (nameEn.isBlank() && nameNl.isBlank()) {
            return null
        }

        val descEn = (descriptionMap?.get("en") as? String)?.trim().orEmpty()
        val descNl = (descriptionMap?.get("nl") as? String)?.trim().orEmpty()
        // Non-string entries are dropped rather than failing the whole document.
        val tagsEn = (tagsMap?.get("en") as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
        val tagsNl = (tagsMap?.get("nl") as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
        val allergens = (doc.get("allergens") as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
        val allowedAddonIds =
            (doc.get("allowedAddonIds") as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
        // toInt truncates, so a stored 2.7 sorts as 2; missing means 0.
        val sortOrder = (doc.get("sortOrder") as? Number)?.toInt() ?: 0
        return ProductItem(
            id = doc.id,
            category = ProductCategory.fromId(normalizedCategory),
            nameEn = nameEn.ifBlank { nameNl },
            nameNl = nameNl.ifBlank { nameEn },
            descriptionEn = descEn.ifBlank { descNl },
            descriptionNl = descNl.ifBlank { descEn },
            basePrice = basePrice,
            imageRes = ProductCatalogRepository.fallbackImageResFor(
                id = doc.id,
                category = normalizedCategory
            ),
            isComingSoon = doc.getBoolean("isComingSoon") ?: false,
            badgeEn = tagsEn.firstOrNull()?.takeIf { it.isNotBlank() },
            badgeNl = (tagsNl.firstOrNull()?.takeIf { it.isNotBlank() } ?: tagsEn.firstOrNull()?.takeIf { it.isNotBlank() }),
            allergens = allergens,
            isPopular = tagsEn.any { it.equals("Signature", ignoreCase = true) || it.equals("Popular", ignoreCase = true) },
            categoryId = normalizedCategory,
            imageUrl = doc.getString("imageUrl")?.trim().orEmpty(),
            availabilityStatus = availabilityStatus,
            sortOrder = sortOrder,
            addonMode = ProductAddonMode.fromCode(doc.getString("addonMode")),
            allowedAddonIds = allowedAddonIds,
            isArchived = isArchived
        )
    }

    private fun parseCategoryItem(doc: DocumentSnapshot): DynamicCategoryItem? {
        val nameMap = doc.get("name") as? Map<*, *>
        val nameEn = (nameMap?.get("en") as? String)?.trim().orEmpty()
        val nameNl = (nameMap?.get("nl") as? String)?.trim().orEmpty()
        if (nameEn.isBlank() && nameNl.isBlank()) return null
        return DynamicCategoryItem(
            id = doc.id.trim().lowercase(Locale.ROOT),
            nameEn = nameEn.ifBlank { nameNl },
            nameNl = nameNl.ifBlank { nameEn },
            sortOrder = (doc.get("sortOrder") as? Number)?.toInt() ?: 0,
            isActive = doc.getBoolean("isActive") ?: true
        )
    }

    private fun parseSauceExtraItem(
        doc: DocumentSnapshot
    ): SauceExtraItem? {
        val nameMap = doc.get("name") as? Map<*, *>
        val descriptionMap = doc.get("description") as? Map<*, *>
        val nameEn = (nameMap?.get("en") as? String)?.trim().orEmpty()
        val nameNl = (nameMap?.get("nl") as? String)?.trim().orEmpty()
        if (nameEn.isBlank() && nameNl.isBlank()) return null

        // Sauces read no archive flag, so availability comes only from the status and the legacy
        // isAvailable value.
        val availabilityStatus = AvailabilityStatus.fromFirestore(
            value = doc.getString("availabilityStatus"),
            legacyIsAvailable = doc.getBoolean("isAvailable"),
            legacyIsArchived = false
        )

        val productIds = (doc.get("productIds") as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
        val categoryIds = (doc.get("categoryIds") as? List<*>)?.mapNotNull { it as? String } ?: emptyList()

        return SauceExtraItem(
            id = doc.id,
            kind = AddonKind.fromCode(doc.getString("kind")),
            nameEn = nameEn.ifBlank { nameNl },
            nameNl = nameNl.ifBlank { nameEn },
            descriptionEn = (descriptionMap?.get("en") as? String)?.trim().orEmpty(),
            descriptionNl = (descriptionMap?.get("nl") as? String)?.trim().orEmpty(),
            price = ((doc.get("price") as? Number)?.toDouble() ?: 0.0).coerceAtLeast(0.0),
            imageUrl = doc.getString("imageUrl")?.trim().orEmpty(),
            availabilityStatus = availabilityStatus,
            sortOrder = (doc.get("sortOrder") as? Number)?.toInt() ?: 0,
            appliesToAllProducts = doc.getBoolean("appliesToAllProducts") ?: true,
            productIds = productIds,
            categoryIds = categoryIds
        )
    }
}
