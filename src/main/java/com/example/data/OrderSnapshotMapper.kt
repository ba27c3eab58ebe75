/*
 * Converts loosely typed snapshot maps into CustomerOrder objects and sorts them newest first.
 * Each field is read with a safe cast, so a missing or wrongly typed value falls back to a default
 * and never throws. Timestamps in any of the accepted forms are rendered as one fixed-width UTC
 * ISO string. Because every string it produces has the same width, the createdAt comparison in the
 * sort puts those values in time order.
 */
package com.example.data

import com.example.model.AddonKind
import com.example.model.CustomerOrder
import com.example.model.CustomerOrderItem
import com.example.model.DiningOption
import com.example.model.OrderStatus
import com.example.model.PaymentMethod
import com.example.model.PaymentStatus
import com.example.model.SavedAddress
import com.example.model.SelectedCartAddon
import com.google.firebase.Timestamp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object OrderSnapshotMapper {
    /**
     * A String is only trimmed and keeps its original format. Timestamp, Date and
     * epoch-millisecond Number values are formatted, so 0 becomes "1970-01-01T00:00:00.000Z". Null
     * or any other type yields an empty string.
     */
    fun normalizeTimestamp(raw: Any?): String = when (raw) {
        is String -> raw.trim()
        is Timestamp -> formatUtcIso(raw.toDate())
        is Date -> formatUtcIso(raw)
        is Number -> formatUtcIso(Date(raw.toLong()))
        else -> ""
    }

    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe. Locale.US
     * keeps the digits ASCII, and the forced UTC zone makes the trailing literal 'Z' accurate.
     */
    fun formatUtcIso(date: Date): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return formatter.format(date)
    }

    /**
     * The map casts are unchecked, so a nested value is only trusted as far as the safe casts
     * below check it.
     */
    @Suppress("UNCHECKED_CAST")
    fun parseOrderMap(docId: String, data: Map<String, Any?>): CustomerOrder {
        val customerMap = data["customer"] as? Map<String, Any?>
        val addrMap = data["deliveryAddressDetails"] as? Map<String, Any?>
        // List entries that are not maps are dropped silently instead of failing the whole order.
        val rawItems = (data["items"] as? List<Any?>)
            ?.filterIsInstance<Map<String, Any?>>() ?: emptyList()
        val items = rawItems.map { map ->
            CustomerOrderItem(
                productId = map["productId"] as? String ?: "",
                name = map["name"] as? String ?: "",
                quantity = (map["quantity"] as? Number)?.toInt() ?: 1,
                unitPrice = (map["unitPrice"] as? Number)?.toDouble() ?: 0.0,
                totalPrice = (map["totalPrice"] as? Number)?.toDouble() ?: 0.0,
                selectedOptions = (map["selectedOptions"] as? List<Any?>)?.filterIsInstance<String>() ?: emptyList(),
                selectedAddons = (map["selectedAddons"] as? List<Any?>)?.filterIsInstance<Map<String, Any?>>()?.mapNotNull { m ->
                    val id = m["id"] as? String ?: return@mapNotNull null
                    // An add-on without a String id is skipped. When nameEn or nameNl is missing
                    // or blank, the older single "name" field is used, so
                    // {"id":"a","name":"Cheese"} gets "Cheese" in both languages.
                    val legacyName = m["name"] as? String ?: ""
                    SelectedCartAddon(
                        id = id,
                        kind = AddonKind.fromCode(m["kind"] as? String),
                        nameEn = (m["nameEn"] as? String)?.ifBlank { legacyName } ?: legacyName,
                        nameNl = (m["nameNl"] as? String)?.ifBlank { legacyName } ?: legacyName,
                        price = (m["price"] as? Number)?.toDouble() ?: 0.0,
                    )
                } ?: emptyList(),
                notes = map["notes"] as? String ?: ""
            )
        }

        // An unknown value, or one in a different case, makes valueOf throw. runCatching turns
        // that into TAKEAWAY.
        val diningRaw = data["diningOption"] as? String ?: "TAKEAWAY"
        val diningOption = runCatching { DiningOption.valueOf(diningRaw) }.getOrDefault(DiningOption.TAKEAWAY)

        // An address object is built only when the nested map exists. Its "instructions" key feeds
        // deliveryInstructions.
        val addressDetails = if (addrMap != null) SavedAddress(
            street = addrMap["street"] as? String ?: "",
            houseNumber = addrMap["houseNumber"] as? String ?: "",
            postalCode = addrMap["postalCode"] as? String ?: "",
            city = addrMap["city"] as? String ?: "",
            deliveryInstructions = addrMap["instructions"] as? String ?: ""
        ) else null

        // When the customer map is absent, every customer field is empty. When fulfillmentType is
        // missing, it is derived from the parsed dining option.
        return CustomerOrder(
            id = docId,
            orderNumber = (data["orderNumber"] as? Number)?.toInt() ?: 0,
            createdAt = normalizeTimestamp(data["createdAt"]),
            updatedAt = normalizeTimestamp(data["updatedAt"]),
            status = OrderStatus.fromCode(data["status"] as? String),
            diningOption = diningOption,
            fulfillmentType = data["fulfillmentType"] as? String ?: diningOption.fulfillmentKey,
            source = data["source"] as? String ?: "mobile_app",
            deliveryAddress = data["deliveryAddress"] as? String,
            deliveryAddressDetails = addressDetails,
            deliveryFee = (data["deliveryFee"] as? Number)?.toDouble() ?: 0.0,
            paymentMethod = PaymentMethod.fromCode(data["paymentMethod"] as? String),
            paymentStatus = PaymentStatus.fromCode(data["paymentStatus"] as? String),
            customerUserId = customerMap?.get("userId") as? String ?: "",
            customerName = customerMap?.get("name") as? String ?: "",
            customerPhone = customerMap?.get("phone") as? String ?: "",
            customerEmail = customerMap?.get("email") as? String ?: "",
            items = items,
            subtotal = (data["subtotal"] as? Number)?.toDouble() ?: 0.0,
            vatBtwAmount = (data["vatBtwAmount"] as? Number)?.toDouble() ?: 0.0,
            total = (data["total"] as? Number)?.toDouble() ?: 0.0,
            devicePushToken = data["devicePushToken"] as? String,
            kitchenNotes = data["kitchenNotes"] as? String
        )
    }

    /**
     * Orders with the same createdAt string, including empty ones, are ordered by the higher
     * orderNumber first.
     */
    fun sortOrdersNewestFirst(orders: List<CustomerOrder>): List<CustomerOrder> =
        orders.sortedWith(compareByDescending<CustomerOrder> { it.createdAt }.thenByDescending { it.orderNumber })
}
