/*
 * Small composables that draw the text and icon parts of a product card: a sold-out label, a tag
 * label and the contents of its order button. Each picks Dutch or English wording from isNl, and
 * the labels use onCtaPrimary, while the button text takes its colour from the surrounding
 * content.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.GacExtendedColors

@Composable
private fun ProductCardSoldOutText(isNl: Boolean, colors: GacExtendedColors) {
    Text(
        text = if (isNl) "UITVERKOCHT" else "SOLD OUT",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
        color = colors.onCtaPrimary,
        fontSize = 9.sp,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 0.5.sp
    )
}

/** TAG TEXT */
@Composable
private fun ProductCardTagText(tag: String, colors: GacExtendedColors) {
    Text(
        text = tag,
        modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
        color = colors.onCtaPrimary,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold
    )
}

/** BUTTON CONTENT */
@Composable
private fun RowScope.ProductCardButtonContent(
    isOrderable: Boolean,
    colors: GacExtendedColors,
    isNl: Boolean,
    hasCustomizableAddons: Boolean
) {
    // The plus icon and its 4 dp gap appear only for orderable items, so a sold-out button shows
    // text alone.
    if (isOrderable) {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.onCtaPrimary
        )
        Spacer(modifier = Modifier.width(4.dp))
    }

    Text(
        text = when {
            // Orderability is checked first, so a sold-out item with customizable addons still
            // reads Sold Out; for example, isOrderable false, hasCustomizableAddons true and isNl
            // true gives Uitverkocht.
            !isOrderable -> if (isNl) "Uitverkocht" else "Sold Out"
            hasCustomizableAddons -> if (isNl) "Kies" else "Select"
            else -> if (isNl) "Toevoegen" else "Add"
        },
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}
