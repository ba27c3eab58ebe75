/*
 * Builds a checkout settings snapshot from a Firestore document map, tolerating missing or
 * mistyped fields. fromFirestoreMap checks each value's runtime type and substitutes the
 * constructor's defaults when the key is absent or the type does not match. Both of its return
 * paths set isOrdersStatusSynced to true, unlike a plain constructor call.
 * resolvedClosedOrdersMessage then chooses between the stored message and a language-specific
 * default.
 */
package com.example.model

/**
 * Checkout delivery + address snapshot.
 */
data class StoreCheckoutConfig(
    val isOpen: Boolean = true,
    val ordersOpen: Boolean = true,
    val closedOrdersMessage: String = "",
    val isOrdersStatusSynced: Boolean = false,
    val estimatedWaitMinutes: Int = 15,
    val pickupEnabled: Boolean = true,
    val deliveryEnabled: Boolean = true,
    val deliveryFee: Double = 2.5,
    val address: String = "Hoorn, Nederland"
) {
    /**
     * Whitespace-only messages count as empty, so a stored "  " with isNl false yields the English
     * default.
     */
    fun resolvedClosedOrdersMessage(isNl: Boolean): String =
        closedOrdersMessage.trim().ifEmpty {
            if (isNl) DEFAULT_CLOSED_ORDERS_MESSAGE_NL else DEFAULT_CLOSED_ORDERS_MESSAGE_EN
        }

    companion object {
        const val DEFAULT_CLOSED_ORDERS_MESSAGE_EN =
            "We are currently not accepting orders. Please check back soon!"

        const val DEFAULT_CLOSED_ORDERS_MESSAGE_NL =
            "We nemen momenteel geen bestellingen aan. Probeer het later opnieuw!"

        fun fromFirestoreMap(data: Map<String, Any?>?): StoreCheckoutConfig {
            // A null map still returns a snapshot marked synced, with every other field at its
            // default.
            if (data == null) {
                return StoreCheckoutConfig(
                    ordersOpen = true,
                    closedOrdersMessage = "",
                    isOrdersStatusSynced = true,
                    estimatedWaitMinutes = 15
                )
            }
            // A missing key or a non-Boolean value such as the string "false" falls back to true,
            // leaving orders open.
            val ordersOpen =
                when (val raw = data["ordersOpen"]) {
                    is Boolean -> raw
                    else -> true
                }
            // Non-string values become empty, which resolvedClosedOrdersMessage later replaces
            // with a default message.
            val closedMessage = (data["closedOrdersMessage"] as? String)?.trim().orEmpty()
            val isOpen =
                when (val raw = data["isOpen"]) {
                    is Boolean -> raw
                    else -> true
                }
            // Any Number type is accepted; toInt truncates, so 12.9 becomes 12.
            val waitMins =
                when (val raw = data["estimatedWaitMinutes"]) {
                    is Number -> raw.toInt()
                    else -> 15
                }
            val pickup =
                when (val raw = data["pickupEnabled"]) {
                    is Boolean -> raw
                    else -> true
                }
            val delivery =
                when (val raw = data["deliveryEnabled"]) {
                    is Boolean -> raw
                    else -> true
                }
            val fee =
                when (val raw = data["deliveryFee"]) {
                    is Number -> raw.toDouble()
                    else -> 2.5
                }
            // Blank or non-string addresses fall back to the same value as the constructor
            // default.
            val addr = (data["address"] as? String)?.takeIf { it.isNotBlank() } ?: "Hoorn, Nederland"
            return StoreCheckoutConfig(
                isOpen = isOpen,
                ordersOpen = ordersOpen,
                closedOrdersMessage = closedMessage,
                isOrdersStatusSynced = true,
                estimatedWaitMinutes = waitMins,
                pickupEnabled = pickup,
                deliveryEnabled = delivery,
                deliveryFee = fee,
                address = addr
            )
        }
    }
}
