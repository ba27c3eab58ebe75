/*
 * Enumerates three dining options, each with English and Dutch labels and a lowercase fulfillment
 * key.
 */
package com.example.model

enum class DiningOption(
    val labelEn: String,
    val labelNl: String,
    val fulfillmentKey: String
) {
    TAKEAWAY("Pickup / Takeaway", "Afhalen", "pickup"),
    DELIVERY("Delivery", "Bezorgen", "delivery"),
    DINE_IN("Eat On-Site", "Eten op locatie", "dine_in")
}
