/*
 * Renders one compact product card row for a menu, with a 100dp cropped food image on the left and
 * a weighted text column on the right. The single isOrderable flag drives three things together: a
 * dimming overlay or a tag badge on the image, the add button's enabled state, and the button's
 * label. Language comes only from isNl, and each small label composable picks its Dutch or English
 * string on its own. The button only forwards taps to onQuickAdd, and hasCustomizableAddons
 * changes its wording, never its action.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.model.ProductItem
import com.example.ui.components.GacFoodImage
import com.example.ui.theme.GacExtendedColors
import java.util.Locale
import kotlin.text.isNullOrBlank

// This part of the screen's product card builds the card's contents: the food image,
// the unorderable overlay and tag badge, then the title, description, price and add button.
@Composable
private fun ColumnScope.ProductCardContent(
    extendedColors: GacExtendedColors,
    product: ProductItem,
    title: String,
    isOrderable: Boolean,
    isNl: Boolean,
    description: String,
    onQuickAdd: () -> Unit,
    hasCustomizableAddons: Boolean
) {
    // The image has a fixed 100dp width and the spacer a fixed 12dp, so weight(1f) gives the text
    // column all the remaining width; long titles then ellipsize instead of pushing the price and
    // button off the card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Image box with tag badge overlay
        Box(
            modifier = Modifier
                .size(100.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(extendedColors.surfaceNested),
            contentAlignment = Alignment.TopStart
        ) {
            // Product image
            GacFoodImage(
                imageUrl = product.imageUrl,
                imageRes = product.imageRes,
                contentDescription = title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                categoryId = product.categoryId
            )

            // Non-orderable overlay
            if (!isOrderable) {
                // Declared after GacFoodImage so it draws on top, and it fills the already clipped
                // box, so the 48% black dims exactly the rounded image; a not-orderable card never
                // shows a tag badge, because the badge sits only in the else branch.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.48f)),
                    contentAlignment = Alignment.Center
                ) {
                    // Centered over the dimmed image by the parent Box's contentAlignment, as a
                    // small error-colored pill.
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = extendedColors.error
                    ) {
                        ProductCardNotOrderableLabel(isNl, extendedColors)
                    }
                }
            } else {
                // Dutch tag in Dutch; otherwise the English tag, falling back to the Dutch one
                val displayTag = if (isNl) product.tagNl else product.tagEn ?: product.tagNl
                // Tag badge in top-left corner of image
                if (!displayTag.isNullOrBlank()) {
                    // Reached only when the chosen tag is non-null and non-blank, and
                    // isNullOrBlank lets displayTag be passed on as a String. For example, in
                    // English with tagEn null and tagNl "Nieuw", the badge shows "Nieuw", but a
                    // blank tagEn does not fall back and hides the badge.
                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(5.dp),
                        shape = RoundedCornerShape(6.dp),
                        color = extendedColors.ctaPrimary
                    ) {
                        ProductCardTagLabel(extendedColors, displayTag)
                    }
                }
            }
        }

        // Fixed gap between the image and the text column; it does not shrink on narrow screens.
        Spacer(modifier = Modifier.width(12.dp))

        // Text info + add button column
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Capped at two lines so the card height stays bounded, with long names cut off by an
            // ellipsis.
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                color = extendedColors.textPrimary,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )

            // The 3dp spacer and the description are skipped together when it is blank, so no
            // empty gap is left above the price row.
            if (description.isNotBlank()) {
                Spacer(modifier = Modifier.height(3.dp))
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodySmall,
                    color = extendedColors.textBody,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // Always present, so the price row keeps the same distance from whatever text comes
            // above it.
            Spacer(modifier = Modifier.height(10.dp))

            // Price + Add Button side-by-side below description
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Locale.US keeps the decimal separator a dot even on Dutch devices, and %.2f
                // rounds to two places, so a base price of 4.5 shows as "€4.50".
                Text(
                    text = "€${String.format(Locale.US, "%.2f", product.basePrice)}",
                    style = MaterialTheme.typography.titleMedium,
                    color = extendedColors.accentText,
                    fontWeight = FontWeight.ExtraBold
                )
                
                // With enabled tied to isOrderable, the disabled colors apply and taps are ignored
                // for unorderable products. The test tag carries product.id so UI tests can target
                // the button on each card.
                Button(
                    onClick = onQuickAdd,
                    enabled = isOrderable,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = extendedColors.ctaPrimary,
                        contentColor = extendedColors.onCtaPrimary,
                        disabledContainerColor = extendedColors.ctaDisabled,
                        disabledContentColor = extendedColors.onCtaDisabled
                    ),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                    modifier = Modifier
                        .heightIn(min = 38.dp)
                        .testTag("product_add_button_${product.id}")
                ) {
                    // Runs inside the Button's content row, so its texts line up horizontally
                    // within the 12dp by 6dp content padding.
                    ProductCardAddButtonLabel(isOrderable, extendedColors, isNl, hasCustomizableAddons)
                }
            }
        }
    }
}

/**
 * Pill text for the overlay, drawn in onCta over the error-colored surface.
 */
@Composable
private fun ProductCardNotOrderableLabel(isNl: Boolean, extendedColors: com.example.ui.theme.GacExtendedColors) {
    Text(
        text = if (isNl) "Niet bestelbaar" else "Not orderable",
        style = MaterialTheme.typography.labelSmall,
        color = extendedColors.onCta,
        fontWeight = FontWeight.Black,
        modifier = androidx.compose.ui.Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
    )
}

/**
 * Badge text in onCtaPrimary to match the ctaPrimary surface behind it.
 */
@Composable
private fun ProductCardTagLabel(extendedColors: com.example.ui.theme.GacExtendedColors, displayTag: String) {
    Text(
        text = displayTag,
        style = MaterialTheme.typography.labelSmall,
        color = extendedColors.onCtaPrimary,
        fontWeight = FontWeight.Black,
        modifier = androidx.compose.ui.Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
    )
}

/**
 * Picks one of three labels: "+ Options" when orderable with customizable add-ons, "+ Add" when
 * orderable without them, and "N/A Unavailable" otherwise, each with a Dutch form chosen by isNl.
 */
@Composable
private fun ProductCardAddButtonLabel(isOrderable: Boolean, extendedColors: com.example.ui.theme.GacExtendedColors, isNl: Boolean, hasCustomizableAddons: Boolean) {
    if (isOrderable) {
        Text(text = "+", fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleSmall)
        Spacer(modifier = Modifier.width(3.dp))
        Text(
            text = when {
                // Only the wording changes here, because the click still goes to the same
                // onQuickAdd.
                hasCustomizableAddons -> if (isNl) "Opties" else "Options"
                else -> if (isNl) "Voeg toe" else "Add"
            },
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    } else {
        // Shown only while the button is disabled, so it takes the onCtaDisabled content color
        // from the button colors.
        Text(
            text = if (isNl) "N.B." else "N/A",
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.labelSmall
        )
        Spacer(modifier = Modifier.width(3.dp))
        Text(
            text = if (isNl) "Niet beschikbaar" else "Unavailable",
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
