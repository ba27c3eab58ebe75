/*
 * Builds a menu product card and small helpers around cart state. ProductCard draws the card shell
 * (opacity, border, click and test tag depend on isOrderable) and passes the inner layout to
 * ProductCardContent. addProductToCart sends a product's quantity, addons and note to
 * OrderRepository and then nulls the shared selected-product state.
 */
package com.example.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.OrderRepository
import com.example.model.ProductItem
import com.example.ui.theme.GacExtendedColors
import com.example.ui.theme.GacTheme

@Composable
private fun CartCountBadge(cartItemCount: Int, colors: GacExtendedColors) {
    // The Box draws nothing itself; it only centers the bold count text.
    Box(contentAlignment = Alignment.Center) {
        Text(
text = cartItemCount.toString(), 
            color = colors.onCtaPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}

private fun clearSelectedProduct(
    selectedProductForDetail: MutableState<ProductItem?>
) {
    // Null here means no product is selected for detail.
    selectedProductForDetail.value = null
}

private fun addProductToCart(
    product: ProductItem,
    selectedProductForDetail: MutableState<ProductItem?>,
    quantity: Int,
    selectedAddons: List<SelectedAddon>,
    itemNote: String
) {
    OrderRepository.addToCart(
        product = product,
        quantity = quantity,
        itemNote = itemNote,
        selectedAddons = selectedAddons
    )
    // The selection is cleared only after addToCart returns, so if addToCart throws, the product
    // stays selected.
    clearSelectedProduct(selectedProductForDetail)
}

@Composable
fun ProductCard(
    product: ProductItem,
    isNl: Boolean,
    isOrderable: Boolean = true,
    hasCustomizableAddons: Boolean = false,
    onItemClick: () -> Unit,
    onQuickAdd: () -> Unit
) {
    val colors = GacTheme.colors
    // Title and description follow isNl, so the card's language switches with that flag.
    val title = product.displayName(isNl)
    val description = product.displayDescription(isNl)
    val shape = RoundedCornerShape(16.dp)
    // An unorderable card is drawn at 72% opacity with a half-transparent error-colored border,
    // and item clicks are disabled. onQuickAdd is still handed to the content. Elevation is 0dp in
    // dark theme and 1dp otherwise. A product with id 7 gets the test tag "product_card_7".
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (isOrderable) 1f else 0.72f)
            .clickable(enabled = isOrderable, onClick = onItemClick)
            .border(
                width = 1.dp,
                color = if (isOrderable) colors.border else colors.error.copy(alpha = 0.45f),
                shape = shape
            )
            .testTag("product_card_${product.id}"),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = colors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = if (colors.isDark) 0.dp else 1.dp)
    ) {
        ProductCardContent(
            colors = colors,
            product = product,
            title = title,
            isOrderable = isOrderable,
            isNl = isNl,
            description = description,
            onQuickAdd = onQuickAdd,
            hasCustomizableAddons = hasCustomizableAddons
        )
    }
}
