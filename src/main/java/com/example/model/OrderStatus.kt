/*
 * Models order progress as a fixed set of codes, with a flag for unfinished orders and English or
 * Dutch labels. Parsing from text is lenient, so any input yields a status.
 */
package com.example.model

/**
 * Customer-facing order status.
 * Unknown or missing values fall back to [RECEIVED].
 */
enum class OrderStatus(val code: String) {
    RECEIVED("RECEIVED"),
    CONFIRMED("CONFIRMED"),
    PREPARING("PREPARING"),
    READY_FOR_PICKUP("READY_FOR_PICKUP"),
    OUT_FOR_DELIVERY("OUT_FOR_DELIVERY"),
    COMPLETED("COMPLETED"),
    CANCELLED("CANCELLED");

    /**
     * Only the two terminal states are inactive, so RECEIVED through OUT_FOR_DELIVERY all count as
     * active.
     */
    val isActive: Boolean
        get() = this != COMPLETED && this != CANCELLED

    fun label(isNl: Boolean, isDelivery: Boolean): String = when (this) {
        RECEIVED -> if (isNl) "Bestelling ontvangen" else "Order Received"
        CONFIRMED -> if (isNl) "Bevestigd" else "Confirmed"
        PREPARING -> if (isNl) "Wordt bereid" else "Preparing"
        // For delivery orders the same status means the order is waiting for a courier rather than
        // for the customer.
        READY_FOR_PICKUP -> if (isDelivery) {
            if (isNl) "Klaar voor bezorger" else "Ready for Courier"
        } else {
            if (isNl) "Klaar om af te halen" else "Ready for Pickup"
        }
        OUT_FOR_DELIVERY -> if (isNl) "Onderweg naar jou" else "Out for Delivery"
        COMPLETED -> if (isNl) "Afgerond" else "Completed"
        CANCELLED -> if (isNl) "Geannuleerd" else "Cancelled"
    }

    companion object {
        fun fromCode(raw: String?): OrderStatus {
            val s = raw?.trim()
            // Matching trims and ignores case, so " preparing " gives PREPARING, while null never
            // matches and falls back.
            return entries.firstOrNull { it.code.equals(s, ignoreCase = true) } ?: RECEIVED
        }
    }
}
