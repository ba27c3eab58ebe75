package com.example.model

/**
 * Every property has a default, so Kotlin on the JVM also generates a no-argument constructor.
 * Delivery can be marked by diningOption or by the fulfillmentType string, and nothing here keeps
 * the two in step, so test delivery with isDelivery().
 */
data class CustomerOrder(
    val id: String = "",
    val orderNumber: Int = 0,

    // Status tracking
    val createdAt: String = "",
    val updatedAt: String = "",
    val status: OrderStatus = OrderStatus.RECEIVED,

    // Order details
    val diningOption: DiningOption = DiningOption.TAKEAWAY,
    val fulfillmentType: String = "pickup",
    val source: String = "mobile_app",

    // Delivery info (if delivery)
    val deliveryAddress: String? = null,
    val deliveryAddressDetails: SavedAddress? = null,
    val deliveryFee: Double = 0.0,

    // Payment info
    val paymentMethod: PaymentMethod = PaymentMethod.PAY_ON_PICKUP,
    val paymentStatus: PaymentStatus = PaymentStatus.PENDING,

    // Customer info
    val customerUserId: String = "",
    val customerName: String = "",
    val customerPhone: String = "",
    val customerEmail: String = "",

    val items: List<CustomerOrderItem> = emptyList(),

    // Financial summary
    val subtotal: Double = 0.0,
    val vatBtwAmount: Double = 0.0,
    val total: Double = 0.0,

    // Notification
    val devicePushToken: String? = null, // token for push notifications
    val kitchenNotes: String? = null
) {
    // Delivery is signalled either by the dining option or by the fulfillment type
    fun isDelivery(): Boolean =
        diningOption == DiningOption.DELIVERY || fulfillmentType == "delivery"
}
