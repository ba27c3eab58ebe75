/*
 * Models an add-on with two-language text, a price and an availability status. Its methods decide
 * whether customers see it, whether they can order it, and whether it may be offered with a given
 * product.
 */
package com.example.model

data class SauceExtraItem(
    val id: String,
    val kind: AddonKind = AddonKind.SAUCE,
    val nameEn: String,
    val nameNl: String,
    val descriptionEn: String = "",
    val descriptionNl: String = "",
    val price: Double = 0.0,
    val imageUrl: String = "",
    val availabilityStatus: AvailabilityStatus = AvailabilityStatus.AVAILABLE,
    val sortOrder: Int = 0,
    val appliesToAllProducts: Boolean = true,
    val productIds: List<String> = emptyList(),
    val categoryIds: List<String> = emptyList()
) {
    fun isOrderable(): Boolean = availabilityStatus == AvailabilityStatus.AVAILABLE

    fun isSoldOut(): Boolean = availabilityStatus == AvailabilityStatus.SOLD_OUT

    /**
     * SOLD_OUT items still count as visible here, while isOrderable is false for them, so they are
     * shown but cannot be ordered.
     */
    fun isVisibleToCustomer(): Boolean = availabilityStatus != AvailabilityStatus.UNAVAILABLE

    /**
     * A blank name in the preferred language falls back to the other language; if both are blank,
     * the result is blank.
     */
    fun displayName(isNl: Boolean): String =
        if (isNl) nameNl.ifBlank { nameEn } else nameEn.ifBlank { nameNl }

    fun displayDescription(isNl: Boolean): String =
        if (isNl) descriptionNl.ifBlank { descriptionEn } else descriptionEn.ifBlank { descriptionNl }

    /**
     * The product's addonMode decides first. Under CUSTOM only the product's allowed ids count,
     * even when appliesToAllProducts is true.
     */
    fun isApplicableTo(product: ProductItem): Boolean {
        return when (product.addonMode) {
            ProductAddonMode.NONE -> false
            ProductAddonMode.CUSTOM -> product.allowedAddonIds.contains(id)
            // Product ids must match exactly, but category ids are compared ignoring case.
            ProductAddonMode.ALL ->
                appliesToAllProducts ||
                    productIds.contains(product.id) ||
                    categoryIds.any { it.equals(product.categoryId, ignoreCase = true) }
        }
    }
}
