/*
 * Seeds one product and the store settings in Firestore and creates a signed-in user. It then
 * loads the catalog, fills the shared cart and places a delivery order. Finally it reads the
 * written order document back to check its totals, status strings and customer fields.
 */
package com.example.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.model.DiningOption
import com.example.model.PaymentMethod
import com.example.model.SavedAddress
import com.example.onMainLooper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomerFirestoreRepositoryTest {
    @Test
    fun placeOrderWritesTheOrderDocumentWithRoundedTotals() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val db = FirebaseFirestore.getInstance()
        // Two units at 8.95 give the 17.9 subtotal checked below.
        db.collection("products").document("smash").set(
            mapOf("basePrice" to 8.95, "name" to mapOf("en" to "Smash Burger", "nl" to "Smash Burger"), "category" to "burgers")
        ).await()
        // ordersOpen lets the order be placed; deliveryFee 2.5 is the fee expected in the document
        // and added to the total.
        db.collection("settings").document("store").set(mapOf("ordersOpen" to true, "deliveryFee" to 2.5)).await()
        // Account creation runs through onMainLooper because the sign-in completes on the main
        // looper.
        val user = onMainLooper { FirebaseAuth.getInstance().createUserWithEmailAndPassword("ada@example.com", "secret123").await().user!! }
        val repository = CustomerFirestoreRepository(context)
        repository.refreshCatalogFromServer(showRefreshingState = false)
        // OrderRepository is a shared object, so a cart left by another test would change the
        // totals.
        OrderRepository.clearCart()
        // findLiveProduct reads the catalog just refreshed; a null here would mean "smash" was not
        // loaded.
        OrderRepository.addToCart(OrderRepository.findLiveProduct("smash")!!, quantity = 2)

        val order = repository.placeOrder(
            user = user,
            customerName = " Ada ",
            customerPhone = "0612345678",
            diningOption = DiningOption.DELIVERY,
            deliveryAddress = SavedAddress(street = "Kerkstraat", houseNumber = "1", postalCode = "1621AB", city = "Hoorn", deliveryInstructions = "Ring twice"),
            paymentMethod = PaymentMethod.PAY_ON_PICKUP,
            kitchenNotes = null,
            languageCode = "en",
            idToken = null,
        )

        val doc = db.collection("orders").document(order.id).get().await()
        assertEquals(17.9, doc.get("subtotal"))
        // 17.9 + 2.5 fee = 20.4.
        assertEquals(20.4, doc.get("total"))
        // 1.68 equals 20.4 × 9 / 109 ≈ 1.684 rounded to cents, that is, taken from the total
        // including the fee.
        assertEquals(1.68, doc.get("vatBtwAmount"))
        assertEquals(2.5, doc.get("deliveryFee"))
        assertEquals("RECEIVED", doc.getString("status"))
        assertEquals("delivery", doc.getString("fulfillmentType"))
        // The document stores lowercase strings: DELIVERY becomes "delivery", and PAY_ON_PICKUP
        // becomes "pay_at_counter".
        assertEquals("pay_at_counter", doc.getString("paymentStatus"))
        assertEquals(user.uid, doc.get("customer.userId"))
        // " Ada " is stored trimmed.
        assertEquals("Ada", doc.get("customer.name"))
        assertEquals("Ring twice", doc.get("deliveryAddressDetails.instructions"))
        val item = (doc.get("items") as List<*>).single() as Map<*, *>
        // Firestore reads whole numbers back as Long, hence 2L.
        assertEquals(2L, item["quantity"])
        assertEquals(17.9, item["totalPrice"])
        assertEquals(user.uid, order.customerUserId)
        // A delta of 0.0 demands that the returned order's total matches the stored one exactly.
        assertEquals(20.4, order.total, 0.0)
    }
}
