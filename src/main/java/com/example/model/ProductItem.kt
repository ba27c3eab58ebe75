/*
 * Holds one catalogue product with English and Dutch text, and derives customer-facing state from
 * its archive flag and availability status. Callers pick the language with a boolean, and blank
 * text in that language falls back to the other.
 */
package com.example.model

data class ProductItem(
    val id: String,
    val category: ProductCategory,
    val nameEn: String,
    val nameNl: String,
    val descriptionEn: String,
    val descriptionNl: String,
    val basePrice: Double,
    val imageRes: Int,
    val isComingSoonPreview: Boolean = false,
    val tagEn: String? = null,
    val tagNl: String? = null,
    val allergens: List<String> = emptyList(),
    val popular: Boolean = false,
    val categoryId: String = category.id,
    val imageUrl: String = "",
    val availabilityStatus: AvailabilityStatus = AvailabilityStatus.AVAILABLE,
    val sortOrder: Int = 0,
    val addonMode: ProductAddonMode = ProductAddonMode.ALL,
    val allowedAddonIds: List<String> = emptyList(),
    val isArchived: Boolean = false
) {
    /**
     * Archived products are never orderable, sold out or visible, whatever their availability
     * status.
     */
    val isOrderable: Boolean
        get() = !isArchived && availabilityStatus == AvailabilityStatus.AVAILABLE

    val isSoldOut: Boolean
        get() = !isArchived && availabilityStatus == AvailabilityStatus.SOLD_OUT

    /**
     * Sold-out products stay visible, so only UNAVAILABLE hides an unarchived item.
     */
    val isVisibleToCustomer: Boolean
        get() = !isArchived && availabilityStatus != AvailabilityStatus.UNAVAILABLE

    /**
     * For example, isNl true with a blank nameNl returns nameEn, and if both are blank the result
     * is blank.
     */
    fun displayName(isNl: Boolean): String {
        return if (isNl) nameNl.ifBlank { nameEn } else nameEn.ifBlank { nameNl }
    }

    fun displayDescription(isNl: Boolean): String {
        return if (isNl) descriptionNl.ifBlank { descriptionEn } else descriptionEn.ifBlank { descriptionNl }
    }
}
