/*
 * Drives MainActivity through checkout and the Account screen under Robolectric, tapping tagged
 * Compose nodes and waiting for tags or text to appear. Before each test, setup writes one product
 * and an open store to Firestore, empties the shared OrderRepository cart and signs up a new
 * email/password user. The helpers must run in order: openCheckoutWithOneProduct leaves the
 * checkout form on screen, and fillDetailsAndPlaceOrder then fills and submits it. setStore may
 * run between the two to change the store under an open form.
 */
package com.example.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.MainActivity
import com.example.data.OrderRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CheckoutAndAccountScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun signInWithAFreshAccountAndOneDishOnTheMenu() {
        FirebaseFirestore.getInstance().collection("products").document("test_burger")
            .set(mapOf("basePrice" to 9.5, "name" to mapOf("en" to "Test Burger", "nl" to "Testburger"), "isAvailable" to true))
        setStore(open = true)
        OrderRepository.clearCart()
        // nanoTime gives each run a new email, so signing up does not collide with a user left by
        // an earlier test.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("guest${System.nanoTime()}@example.com", "secret123")
        rule.waitForIdle()
    }

    @Test
    fun checkoutPlacesAnOrderThatAppearsUnderOrders() {
        openCheckoutWithOneProduct()
        fillDetailsAndPlaceOrder()

        // Order cards have tags that only begin with order_card_, so this waits on a prefix. The
        // empty cart afterwards shows that placing the order also cleared it.
        waitFor("order_card_")
        assertTrue(OrderRepository.cartItems.value.isEmpty())
    }

    @Test
    fun accountScreenSavesAnAddress() {
        rule.onNodeWithTag("nav_account").performClick()
        rule.onNodeWithTag("account_address_street_input").performScrollTo().performTextReplacement("Kerkstraat")
        rule.onNodeWithTag("account_address_house_number_input").performTextReplacement("12")
        rule.onNodeWithTag("account_address_postal_code_input").performTextReplacement("1621 AB")
        rule.onNodeWithTag("account_address_city_input").performTextReplacement("Hoorn")
        rule.onNodeWithTag("account_save_address_button").performScrollTo().performClick()

        // substring = true lets the saved address match inside a longer text, built as street and
        // number, then postal code and city.
        rule.waitUntil(5_000) {
            rule.onAllNodesWithText("Kerkstraat 12, 1621 AB Hoorn", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun closedStoreBlocksCheckoutWithItsMessage() {
        openCheckoutWithOneProduct()
        // The store closes only after the checkout form is open. The test then expects the store's
        // own message word for word, and expects the cart to keep its single line.
        setStore(open = false, message = "Keuken dicht tot 17:00")
        fillDetailsAndPlaceOrder()

        waitFor("checkout_error_message")
        rule.onNodeWithTag("checkout_error_message").assertTextEquals("Keuken dicht tot 17:00")
        assertEquals(1, OrderRepository.cartItems.value.size)
    }

    private fun openCheckoutWithOneProduct() {
        // first throws if test_burger is not in the effective catalog, so the test fails here
        // rather than at a later tap.
        OrderRepository.addToCart(OrderRepository.getEffectiveCatalog().first { it.id == "test_burger" })
        rule.onNodeWithTag("app_bar_cart_button").performClick()
        rule.onNodeWithTag("cart_checkout_button").performClick()
        waitFor("checkout_name_input")
    }

    private fun fillDetailsAndPlaceOrder() {
        rule.onNodeWithTag("checkout_name_input").performTextReplacement("Ada Lovelace")
        rule.onNodeWithTag("checkout_phone_input").performTextReplacement("0612345678")
        rule.onNodeWithTag("checkout_place_order_button").performScrollTo().performClick()
    }

    /**
     * Polls for up to 5,000 ms until a node's test tag starts with tagPrefix; a full tag also
     * matches, because a tag starts with itself. waitUntil throws on timeout, which fails the
     * test.
     */
    private fun waitFor(tagPrefix: String) = rule.waitUntil(5_000) {
        rule.onAllNodes(SemanticsMatcher("test tag starts with $tagPrefix") {
            it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(tagPrefix) == true
        }).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * set without merge options replaces the whole settings/store document, so it holds only these
     * two fields; message defaults to an empty string.
     */
    private fun setStore(open: Boolean, message: String = "") {
        FirebaseFirestore.getInstance().collection("settings").document("store")
            .set(mapOf("ordersOpen" to open, "closedOrdersMessage" to message))
        rule.waitForIdle()
    }
}
