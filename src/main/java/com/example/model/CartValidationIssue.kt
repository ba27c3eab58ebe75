/*
 * Describes one problem found when checking a cart against the catalog: a code, optional line,
 * product, addon and price details, and a required message. Derived flags sort the code into
 * product blockers, addon blockers or price changes.
 */
package com.example.model

data class CartValidationIssue(
    val code: CartValidationIssueCode,
    val lineId: String? = null,
    val productId: String? = null,
    val productName: String? = null,
    val addonId: String? = null,
    val addonName: String? = null,
    val previousUnitPrice: Double? = null,
    val liveUnitPrice: Double? = null,
    val message: String
) {
    val isAvailabilityBlocker: Boolean get() =
        code == CartValidationIssueCode.PRODUCT_NOT_FOUND ||
            code == CartValidationIssueCode.PRODUCT_SOLD_OUT ||
            code == CartValidationIssueCode.PRODUCT_UNAVAILABLE

    /**
     * ADDON_NOT_ALLOWED_FOR_PRODUCT is grouped with missing, sold-out and unavailable addons, so
     * all four set this flag.
     */
    val isAddonBlocker: Boolean get() =
        code == CartValidationIssueCode.ADDON_NOT_FOUND ||
            code == CartValidationIssueCode.ADDON_SOLD_OUT ||
            code == CartValidationIssueCode.ADDON_UNAVAILABLE ||
            code == CartValidationIssueCode.ADDON_NOT_ALLOWED_FOR_PRODUCT

    val isPriceChange: Boolean get() = code == CartValidationIssueCode.PRICE_CHANGED
}
