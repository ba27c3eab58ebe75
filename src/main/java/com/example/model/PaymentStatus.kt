/*
 * Lists payment states, each with a lowercase code and English and Dutch labels.
 */
package com.example.model

enum class PaymentStatus(val code: String, val labelEn: String, val labelNl: String) {
    PENDING("pending", "Pending", "In afwachting"),
    PAID("paid", "Paid", "Betaald"),
    FAILED("failed", "Failed", "Mislukt"),
    PAY_AT_COUNTER("pay_at_counter", "Pay at Counter / Delivery", "Betalen bij ontvangst");

    companion object {
        fun fromCode(raw: String?): PaymentStatus {
            val s = raw?.trim()
            // Uses the same trimmed, case-insensitive lookup, so anything unmatched, including
            // null, is treated as PENDING.
            return entries.firstOrNull { it.code.equals(s, ignoreCase = true) } ?: PENDING
        }
    }
}
