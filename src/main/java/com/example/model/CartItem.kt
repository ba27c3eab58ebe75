/*
 * Models one cart line and derives its unit and total price from product, extras and quantity.
 */
package com.example.model

import java.util.UUID

data class CartItem(
    val product: ProductItem,
    val quantity: Int,
    val notes: String = "",
    val extraCheese: Boolean = false,
    val extraSauce: Boolean = false,
    /** Selected menu option labels. */
    val selectedOptionLabels: List<String> = emptyList(),
    /** Overrides [unitPrice] when set. */
    val overrideUnitPrice: Double? = null,
    val selectedAddons: List<SelectedCartAddon> = emptyList(),
    val lineId: String = UUID.randomUUID().toString()
) {
    val unitPrice: Double
        get() = overrideUnitPrice ?: run {
            var price = product.basePrice
            if (selectedAddons.isNotEmpty()) {
                price += selectedAddons.sumOf { it.price }
            } else {
                // E.g. base 8.00 with both flags and no add-ons gives 9.75; quantity 2 totals
                // 19.50.
                if (extraCheese) price += 1.00
                if (extraSauce) price += 0.75
            }
            price
        }
    val totalPrice: Double get() = unitPrice * quantity
}
