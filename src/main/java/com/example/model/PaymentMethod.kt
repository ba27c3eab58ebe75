/*
 * Lists payment methods, each with a lowercase code and English and Dutch labels.
 */
package com.example.model

enum class PaymentMethod(val code: String, val labelEn: String, val labelNl: String) {
    IDEAL("ideal", "iDEAL", "iDEAL"),
    CARD("card", "Debit / Credit Card", "Pinpas / Creditcard"),
    PAY_ON_PICKUP("pay_on_pickup", "Pay on Pickup / Delivery", "Betalen bij afhalen / bezorging"),
    CASH("cash", "Cash", "Contant");

    companion object {
        fun fromCode(raw: String?): PaymentMethod {
            val s = raw?.trim()
            // Uses a trimmed, case-insensitive match, so "CARD" gives CARD, while null, blank or
            // unknown codes become PAY_ON_PICKUP.
            return entries.firstOrNull { it.code.equals(s, ignoreCase = true) } ?: PAY_ON_PICKUP
        }
    }
}
