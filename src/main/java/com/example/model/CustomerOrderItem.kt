/*
 * Holds one line of a CustomerOrder's items list; every field has a default, and totalPrice is
 * stored rather than computed here.
 */
package com.example.model

data class CustomerOrderItem(
    val productId: String = "",
    val name: String = "",
    val quantity: Int = 1,
    val unitPrice: Double = 0.0,
    val totalPrice: Double = 0.0,
    val selectedOptions: List<String> = emptyList(),
    val selectedAddons: List<SelectedCartAddon> = emptyList(),
    val notes: String = ""
)
