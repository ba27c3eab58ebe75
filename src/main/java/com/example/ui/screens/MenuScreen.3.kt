/*
 * Builds the menu screen's lazy-list rows from the store's checkout config and a product list the
 * caller has already filtered, choosing Dutch or English text by the isNl flag. menuUi extends
 * LazyListScope, so it can only run inside a lazy list's content block. Taps are not handled here:
 * they write the tapped product into a MutableState that the caller owns and observes. The
 * sauces-and-extras list arrives as a State and is read separately for each row.
 */
package com.example.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.ProductItem
import com.example.model.StoreCheckoutConfig
import com.example.ui.components.OrdersClosedBanner
import com.example.ui.theme.GacExtendedColors

/**
 * The RowScope receiver means this label can only be placed inside a Row-like scope; its text
 * follows isNl and uses the onCtaPrimary color.
 */
@Composable
private fun RowScope.RetryRefreshLabel(isNl: Boolean, colors: GacExtendedColors) {
    Text(
        text = if (isNl) "Opnieuw proberen" else "Retry",
        color = colors.onCtaPrimary,
        fontWeight = FontWeight.Bold
    )
}

// Menu list content: closed-orders notice, then either an empty-filter card or one row per product.
private fun LazyListScope.menuUi(
    storeConfig: StoreCheckoutConfig,
    filteredProducts: List<ProductItem>,
    isNl: Boolean,
    colors: GacExtendedColors,
    liveSaucesAndExtras: State<List<ProductItem>>,
    selectedProductForDetail: MutableState<ProductItem?>,
) {
    // This check does not depend on the product list, so when orders are closed and nothing
    // matches, the banner and the empty card both show, with the banner first.
    if (!storeConfig.ordersOpen) {
        // Fixed string keys let the lazy list keep scroll position stable when this row appears or
        // disappears. They must not collide with any product id used as a key below.
        item(key = "orders_closed_notice") {
            OrdersClosedBanner(isNl, storeConfig.resolvedClosedOrdersMessage(isNl))
        }
    }

    // An empty list here only means nothing matched the filter passed in, which is why the hint
    // suggests another category or a different search.
    if (filteredProducts.isEmpty()) {
        item(key = "empty_menu_filter") {
            Card(
                colors = CardDefaults.cardColors(containerColor = colors.surface),
                shape = RoundedCornerShape(16.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, colors.border, RoundedCornerShape(16.dp))
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    // A null contentDescription marks the icon as decorative, so screen readers
                    // skip it and read only the two texts.
                    Icon(Icons.Default.RestaurantMenu, contentDescription = null, tint = colors.textSecondary, modifier = Modifier.size(34.dp))
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(if (isNl) "Geen gerechten gevonden" else "No dishes found", color = colors.textPrimary, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(if (isNl) "Kies een andere categorie of pas je zoekterm aan." else "Try another category or clear your search.", color = colors.textSecondary, fontSize = 13.sp)
                }
            }
        }
    } else {
        // Product ids serve as lazy-list keys, so they must be unique; Compose throws at runtime
        // if the same key appears twice.
        items(filteredProducts, key = { it.id }) { product ->
            MenuProductRow(
                product = product,
                isNl = isNl,
                saucesAndExtras = liveSaucesAndExtras.value,
                onClick = { selectedProductForDetail.value = product }
            )
        }
    }
}
