/*
 * Tests the cart of the OrderRepository singleton against a two-product live catalog. It covers
 * price-change validation, merging of equal lines with totals and the delivery fee, and reordering
 * a past order whose add-on is gone. setUp resets catalog, cart and dining option before each test
 * because the object keeps its state between tests.
 */
package com.example.data

import com.example.model.AddonKind
import com.example.model.CartValidationIssueCode
import com.example.model.CustomerOrder
import com.example.model.CustomerOrderItem
import com.example.model.DiningOption
import com.example.model.ProductCategory
import com.example.model.ProductItem
import com.example.model.SelectedCartAddon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrderRepositoryTest {
    /**
     * 8.95 and 3.95 are the base prices every total below is built from.
     */
    private val burger = ProductItem("smash", ProductCategory.BURGERS, "Smash Burger", "Smash Burger", "", "", 8.95, 0)
    private val fries = ProductItem("fries", ProductCategory.SIDES, "Fries", "Friet", "", "", 3.95, 0)

    @Before
    fun setUp() {
        OrderRepository.resetLiveCatalogForTest()
        OrderRepository.clearCart()
        OrderRepository.setDiningOption(DiningOption.TAKEAWAY)
        OrderRepository.updateLiveProducts(listOf(burger, fries))
    }

    @Test
    fun cartValidationReportsAChangedLivePrice() {
        // With extra cheese, the line's unit price is 9.95, so the cheese adds 1.00; the live
        // price after the change is 9.50 + 1.00 = 10.50.
        OrderRepository.addToCart(burger, quantity = 1, extraCheese = true)
        OrderRepository.updateLiveProducts(listOf(burger.copy(basePrice = 9.50), fries))

        val result = OrderRepository.validateCart(isNl = false)

        assertFalse(result.valid)
        // single(): only the burger changed, so the fries line must raise no issue.
        val issue = result.issues.single()
        assertEquals(CartValidationIssueCode.PRICE_CHANGED, issue.code)
        assertEquals(9.95, issue.previousUnitPrice!!, 0.001)
        assertEquals(10.50, issue.liveUnitPrice!!, 0.001)
    }

    @Test
    fun cartTotalsCountUnitsAndAddTheDeliveryFeeOnlyForDelivery() {
        OrderRepository.addToCart(burger, quantity = 2)
        OrderRepository.addToCart(fries, quantity = 1, extraSauce = true)
        // This second burger merges into the first line (two lines, 3 burgers), and the item count
        // is 3 + 1 = 4 units.
        OrderRepository.addToCart(burger, quantity = 1)

        assertEquals(2, OrderRepository.cartItems.value.size)
        assertEquals(4, OrderRepository.getItemCount())
        // 3 × 8.95 = 26.85; 31.55 − 26.85 = 4.70 for fries with extra sauce, so the sauce adds
        // 0.75.
        assertEquals(31.55, OrderRepository.getSubtotal(), 0.001)
        // Under TAKEAWAY the 2.5 fee passed in is ignored.
        assertEquals(31.55, OrderRepository.getOrderTotal(2.5), 0.001)
        OrderRepository.setDiningOption(DiningOption.DELIVERY)
        // 31.55 + 2.5 = 34.05 once the option is DELIVERY.
        assertEquals(34.05, OrderRepository.getOrderTotal(2.5), 0.001)
        // 2.605 equals 31.55 × 9 / 109, from the subtotal without the fee and left unrounded.
        assertEquals(2.605, OrderRepository.getBtwAmount(), 0.001)
    }

    @Test
    fun reorderDropsAnAddOnThatLeftTheCatalogWithoutChargingItAsALegacyExtra() {
        val cheddar = SelectedCartAddon("cheddar", AddonKind.EXTRA, "Cheddar", "Cheddar", 1.25)
        val previous = CustomerOrder(
            items = listOf(CustomerOrderItem("smash", "Smash Burger", 1, 10.20, 10.20, listOf("Cheddar (+€1.25)"), listOf(cheddar)))
        )

        val line = OrderRepository.reorderFromOrder(previous).addedItems.single()

        // Only the 8.95 base is charged: neither the old 10.20 line price nor cheddar's 1.25
        // carries over, since the live burger offers no cheddar.
        assertEquals(8.95, line.unitPrice, 0.001)
        assertEquals(emptyList<String>(), line.selectedOptionLabels)
    }
}
