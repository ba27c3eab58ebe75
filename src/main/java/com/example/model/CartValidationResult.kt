/*
 * Holds a cart check's outcome. The valid flag is stored and is not derived from issues, and each
 * flag below is true if any issue falls in its category.
 */
package com.example.model

data class CartValidationResult(
    val valid: Boolean = true,
    val issues: List<CartValidationIssue> = emptyList()
) {
    val hasUnavailableProducts: Boolean get() = issues.any { it.isAvailabilityBlocker }
    val hasUnavailableAddons: Boolean get() = issues.any { it.isAddonBlocker }
    val hasPriceChanges: Boolean get() = issues.any { it.isPriceChange }
}
