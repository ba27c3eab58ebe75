/*
 * Before each test, writes two products in different categories and one sauce add-on to Firestore,
 * opens the menu tab and waits for the Smash card. One test checks that typing in the search field
 * removes the card that does not match. The other adds a dish with an add-on through the product
 * dialog and reads the resulting line back from OrderRepository's cart.
 */
package com.example.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.MainActivity
import com.example.data.OrderRepository
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The app's menu, fed by the live catalog in the Firestore stand-in.
@RunWith(RobolectricTestRunner::class)
class MenuScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun openMenu() {
        OrderRepository.clearCart()
        val db = FirebaseFirestore.getInstance()
        db.collection("products").document("smash").set(
            mapOf("name" to mapOf("en" to "Smash Burger", "nl" to "Smash Burger"), "basePrice" to 8.5, "category" to "burgers")
        )
        db.collection("products").document("fries").set(
            mapOf("name" to mapOf("en" to "Crispy Fries", "nl" to "Krokante Friet"), "basePrice" to 3.0, "category" to "sides")
        )
        db.collection("saucesAndExtras").document("garlic").set(
            mapOf("name" to mapOf("en" to "Garlic Sauce", "nl" to "Knoflooksaus"), "price" to 0.75, "kind" to "sauce")
        )
        compose.onNodeWithTag("nav_menu").performClick()
        // The cards need not exist right after the tab click, so tests start only once
        // product_card_smash is there; waitUntil throws after 5,000 ms.
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("product_card_smash").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun searchNarrowsTheList() {
        compose.onNodeWithTag("menu_search_input").performTextInput("fries")

        compose.onNodeWithTag("product_card_fries").assertIsDisplayed()
        compose.onNodeWithTag("product_card_smash").assertDoesNotExist()
    }

    @Test
    fun productDialogAddsDishWithAddOnToCart() {
        compose.onNodeWithTag("product_card_smash").performClick()
        compose.onNodeWithTag("addon_option_garlic").performScrollTo().performClick()
        compose.onNodeWithTag("dialog_add_to_cart_button").performClick()
        compose.waitForIdle()

        // single() throws unless the cart holds exactly one line, so a doubled add also fails.
        val line = OrderRepository.cartItems.value.single()
        assertEquals("smash", line.product.id)
        assertEquals(listOf("garlic"), line.selectedAddons.map { it.id })
        // Expected total: smash's basePrice 8.5 plus garlic's price 0.75 gives 9.25, compared
        // within 0.001.
        assertEquals(9.25, line.totalPrice, 0.001)
    }
}
