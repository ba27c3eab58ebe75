/*
 * Carries a reorder's result: cart items added, unavailable item names, and how many prices
 * changed.
 */
package com.example.model

data class ReorderSummary(
    val addedItems: List<CartItem>,
    val unavailableItemNames: List<String>,
    val priceChangedCount: Int
)
