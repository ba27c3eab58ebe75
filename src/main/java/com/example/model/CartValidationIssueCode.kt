/*
 * Lists the codes a cart check can report, covering products, addons, price changes, delivery,
 * pickup and closed ordering.
 */
package com.example.model

enum class CartValidationIssueCode {
    PRODUCT_NOT_FOUND,
    PRODUCT_SOLD_OUT,
    PRODUCT_UNAVAILABLE,
    ADDON_NOT_FOUND,
    ADDON_SOLD_OUT,
    ADDON_UNAVAILABLE,
    ADDON_NOT_ALLOWED_FOR_PRODUCT,
    PRICE_CHANGED,
    DELIVERY_DISABLED,
    PICKUP_DISABLED,
    ORDERS_CLOSED
}
