package com.example.data

import android.content.Context
import com.example.model.CartValidationIssueCode
import com.example.model.CustomerOrder
import com.example.model.CustomerOrderItem
import com.example.model.DiningOption
import com.example.model.OrderStatus
import com.example.model.PaymentMethod
import com.example.model.PaymentStatus
import com.example.model.SavedAddress
import com.example.model.StoreCheckoutConfig
import com.example.notifications.GacNotificationManager
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.tasks.await
import java.util.UUID
import java.util.concurrent.CancellationException

class CustomerFirestoreRepository(private val context: Context) {
    private val _storeConfig = MutableStateFlow(StoreCheckoutConfig.DEFAULT)

    suspend fun placeOrder(
        user: FirebaseUser,
        customerName: String,
        customerPhone: String,
        diningOption: DiningOption,
        deliveryAddress: SavedAddress?,
        paymentMethod: PaymentMethod,
        kitchenNotes: String?,
        languageCode: String,
        idToken: String?
    ): CustomerOrder {
        val db = getDb()
            ?: throw IllegalStateException("Firebase is not initialized yet. Add google-services.json first.")

        val isNl = languageCode.equals("nl", ignoreCase = true)
        // Refresh store config immediately before checkout
        refreshCatalogFromServer(showRefreshingState = false)
        val currentConfig = _storeConfig.value
        if (!currentConfig.ordersOpen) {
            throw OrdersClosedException(currentConfig.resolvedClosedOrdersMessage(isNl))
        }

        val cartItems = OrderRepository.cartItems.value
        if (cartItems.isEmpty()) {
            throw IllegalArgumentException("Cart is empty")
        }

        val localValidation = OrderRepository.validateCart(isNl)
        if (!localValidation.valid) {
            throw CartValidationException(
                localValidation,
                localValidation.issues.firstOrNull()?.message
                    ?: if (isNl) "Je winkelmandje moet worden bijgewerkt." else "Please review your cart updates."
            )
        }

        if (!idToken.isNullOrBlank()) {
            val serverValidation = validateOrderOnServer(diningOption, cartItems, languageCode, idToken)
            if (serverValidation != null && !serverValidation.valid) {
                serverValidation.issues.firstOrNull { it.code == CartValidationIssueCode.ORDERS_CLOSED }?.let { issue ->
                    throw OrdersClosedException(issue.message)
                }
                throw CartValidationException(
                    serverValidation,
                    serverValidation.issues.firstOrNull()?.message
                        ?: if (isNl) "Je winkelmandje bevat gewijzigde items of prijzen." else "Some items or prices in your cart have changed."
                )
            }
        }

        val createdAt = currentIsoTimestamp()
        val orderId = "ord_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(5)}"
        val orderNumber = (1000..9999).random()
        val subtotal = (OrderRepository.subtotal * 100.0).toInt() / 100.0
        val fee = if (diningOption == DiningOption.DELIVERY) _storeConfig.value.deliveryFee else 0.0
        val total = ((subtotal + fee) * 100.0).toInt() / 100.0
        val tax = (OrderRepository.getBtwAmount(total) * 100.0).toInt() / 100.0

        val paymentStatus = if (paymentMethod == PaymentMethod.PAY_ON_PICKUP || paymentMethod == PaymentMethod.CASH) {
            PaymentStatus.PAY_AT_COUNTER
        } else {
            PaymentStatus.PENDING
        }

        // Build item maps for the order document
        val itemsMap = cartItems.map { cartItem ->
            val options = mutableListOf<String>()
            if (cartItem.selectedAddons.isNotEmpty()) {
                cartItem.selectedAddons.forEach { addon ->
                    var label = addon.displayName(isNl)
                    if (addon.price > 0) {
                        label += " (+€${String.format(java.util.Locale.US, "%.2f", addon.price)})"
                    }
                    options.add(label)
                }
            } else {
                options.addAll(cartItem.selectedOptionLabels)
                // Ensure extra options are labeled correctly in summary
                if (cartItem.extraCheese && options.none { it.contains("cheese", ignoreCase = true) }) {
                    options.add("Extra Cheese")
                }
                if (cartItem.extraSauce && options.none { it.contains("sauce", ignoreCase = true) }) {
                    options.add("Extra Sauce")
                }
            }

            hashMapOf<String, Any?>(
                "productId" to cartItem.product.id,
                "name" to if (isNl) cartItem.product.nameNl else cartItem.product.nameEn,
                "quantity" to cartItem.quantity,
                "unitPrice" to cartItem.unitPrice,
                "totalPrice" to (cartItem.totalPrice * 100.0).toInt() / 100.0,
                "selectedOptions" to options,
                "selectedAddons" to cartItem.selectedAddons.map { addon ->
                    hashMapOf<String, Any?>(
                        "id" to addon.id,
                        "kind" to addon.kind.code,
                        "name" to addon.displayName(isNl),
                        "nameEn" to addon.nameEn,
                        "nameNl" to addon.nameNl,
                        "price" to addon.price
                    )
                },
                "notes" to cartItem.notes
            )
        }

        val orderData = hashMapOf<String, Any?>(
            "id" to orderId,
            "orderNumber" to orderNumber,
            "createdAt" to createdAt,
            "updatedAt" to createdAt,
            "status" to OrderStatus.RECEIVED.code,
            "diningOption" to diningOption.name,
            "fulfillmentType" to diningOption.fulfillmentKey,
            "source" to "mobile_app",
            "deliveryFee" to fee,
            "paymentMethod" to paymentMethod.code,
            "paymentStatus" to paymentStatus.code,
            "customer" to hashMapOf<String, Any?>(
                "userId" to user.uid,
                "name" to customerName.trim(),
                "phone" to customerPhone.trim(),
                "isGuest" to false
            ).apply {
                user.email?.takeIf { it.isNotBlank() }?.let { this["email"] = it }
            },
            "items" to itemsMap,
            "subtotal" to subtotal,
            "vatBtwAmount" to tax,
            "total" to total
        )
        deliveryAddress?.let { addr ->
            orderData["deliveryAddress"] = addr.formattedLine()
            orderData["deliveryAddressDetails"] = hashMapOf(
                "street" to addr.street,
                "houseNumber" to addr.houseNumber,
                "postalCode" to addr.postalCode,
                "city" to addr.city,
                "instructions" to addr.deliveryInstructions
            )
        }
        GacNotificationManager.getCachedToken(context)?.let { orderData["devicePushToken"] = it }
        if (!kitchenNotes.isNullOrBlank()) {
            orderData["kitchenNotes"] = kitchenNotes.trim()
        }

        try {
            db.collection("orders").document(orderId).set(orderData).await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: FirebaseFirestoreException) {
            if (e.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                val serverConfig = runCatching {
                    val snapshot = db.collection("settings")
                        .document("store")
                        .get()
                        .await()
                    StoreCheckoutConfig.fromFirestoreMap(if (snapshot.exists()) snapshot.data else null)
                }.getOrNull()
                if (serverConfig != null) {
                    _storeConfig.value = serverConfig
                    if (!serverConfig.ordersOpen) {
                        throw OrdersClosedException(serverConfig.resolvedClosedOrdersMessage(isNl))
                    }
                }
            }
            throw FirestoreDiagnostics.wrapError(
                e,
                FirestoreOperationType.CREATE,
                "orders/$orderId",
                context
            )
        } catch (e: Exception) {
            throw FirestoreDiagnostics.wrapError(
                e,
                FirestoreOperationType.CREATE,
                "orders/$orderId",
                context
            )
        }

        if (!idToken.isNullOrBlank()) {
            triggerOrderReceivedNotification(orderId, languageCode, idToken)
        }

        ensureOrdersListenerActive(user)

        // Return local order domain model
        return CustomerOrder(
            orderId = orderId,
            orderNumber = orderNumber,
            createdAt = createdAt,
            updatedAt = createdAt,
            status = OrderStatus.RECEIVED,
            diningOption = diningOption,
            fulfillmentType = diningOption.fulfillmentKey,
            source = "mobile_app",
            deliveryAddress = deliveryAddress?.formattedLine(),
            deliveryAddressDetails = deliveryAddress,
            deliveryFee = fee,
            paymentMethod = paymentMethod,
            paymentStatus = paymentStatus,
            customerId = user.uid,
            customerName = customerName.trim(),
            customerPhone = customerPhone.trim(),
            customerEmail = user.email.orEmpty(),
            items = cartItems.map { cartItem ->
                CustomerOrderItem(
                    productId = cartItem.product.id,
                    name = if (isNl) cartItem.product.nameNl else cartItem.product.nameEn,
                    quantity = cartItem.quantity,
                    unitPrice = cartItem.unitPrice,
                    totalPrice = cartItem.totalPrice,
                    selectedOptions = cartItem.selectedOptionLabels,
                    selectedAddons = cartItem.selectedAddons,
                    notes = cartItem.notes
                )
            },
            subtotal = subtotal,
            vatBtwAmount = tax,
            total = total
        )
    }

    companion object
}
