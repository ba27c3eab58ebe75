/*
 * Renders a food image by stacking a network image over a local fallback, and draws a gradient
 * placeholder whose icon is picked from a category string. GacFoodImage first chooses the bottom
 * layer, either the branded placeholder or a drawable. It then adds a Coil AsyncImage on top as
 * long as the trimmed URL is non-empty and no load error has been recorded. An error sets a
 * remembered flag keyed on the URL, which removes the AsyncImage until the URL changes. The
 * placeholder matches keywords in the category to choose its icon and shrinks its sizes in compact
 * mode.
 */
package com.example.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BakeryDining
import androidx.compose.material.icons.rounded.Eco
import androidx.compose.material.icons.rounded.Fastfood
import androidx.compose.material.icons.rounded.Icecream
import androidx.compose.material.icons.rounded.LocalBar
import androidx.compose.material.icons.rounded.LocalFireDepartment
import androidx.compose.material.icons.rounded.LunchDining
import androidx.compose.material.icons.rounded.Restaurant
import androidx.compose.material.icons.rounded.WaterDrop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.ui.theme.GacTheme

@Composable
fun GacFoodImage(
    imageUrl: String?,
    fallbackRes: Int,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    categoryId: String = "",
    useBrandedPlaceholder: Boolean = true,
    compact: Boolean = false,
) {
    // A null or whitespace-only URL becomes an empty string, which skips the network layer
    // entirely.
    val cleanUrl = imageUrl?.trim().orEmpty()
    // Keyed on the cleaned URL, so a new URL resets the flag and gets a fresh load attempt, while
    // a URL that already failed stays hidden across recompositions.
    val loadFailed = remember(cleanUrl) { mutableStateOf(false) }

    // The drawable or placeholder sits underneath the AsyncImage, so it stays visible
    // while the image is loading, is transparent, or has failed to load.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // A fallbackRes of 0 is not a valid resource id, so the branded placeholder is used
        // whenever it is requested or no drawable is given.
        if (useBrandedPlaceholder || fallbackRes == 0) {
            GacBrandedImagePlaceholder(
                categoryId = categoryId,
                compact = compact,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Image(
                painter = painterResource(id = fallbackRes),
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = contentScale
            )
        }

        // After onError sets the flag, the AsyncImage leaves the composition and only the bottom
        // layer remains.
        if (cleanUrl.isNotEmpty() && !loadFailed.value) {
            val context = LocalContext.current
            // Crossfade fades the loaded image in over the layer beneath instead of swapping it in
            // abruptly.
            val request = ImageRequest.Builder(context)
                .data(cleanUrl)
                .crossfade(true)
                .build()

            AsyncImage(
                model = request,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                onError = { loadFailed.value = true },
                contentScale = contentScale
            )
        }
    }
}

@Composable
fun GacBrandedImagePlaceholder(
    categoryId: String,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val colors = GacTheme.colors
    // Remembered per category, so the keyword scan runs again only when categoryId changes.
    val icon = remember(categoryId) { categoryPlaceholderIcon(categoryId) }
    // Rebuilt only when one of the three theme colors changes; the accent is reduced to 16% alpha
    // so the gradient ends in a faint tint.
    val gradient = remember(colors.surfaceNested, colors.surfaceSecondary, colors.accent) {
        Brush.linearGradient(
            colors = listOf(
                colors.surfaceSecondary,
                colors.surfaceNested,
                colors.accent.copy(alpha = 0.16f),
            ),
        )
    }
    Box(
        modifier = modifier
            .background(gradient)
            .padding(if (compact) 4.dp else 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Compact mode sets the spacing to zero because no label follows the badge.
        Column(
            verticalArrangement = Arrangement.spacedBy(if (compact) 0.dp else 5.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Circular badge that is 28dp in compact mode and 42dp otherwise, holding a 16dp or
            // 22dp icon.
            Box(
                modifier = Modifier
                    .size(if (compact) 28.dp else 42.dp)
                    .background(colors.accent.copy(alpha = 0.14f), CircleShape)
                    .border(1.dp, colors.accent.copy(alpha = 0.32f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // A null description marks the icon as decorative, so accessibility services skip
                // it.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(if (compact) 16.dp else 22.dp),
                    tint = colors.accentText,
                )
            }
            // The text label appears only in full-size mode, where there is room for it.
            if (!compact) {
                Text(
                    text = "GAC",
                    color = colors.textSecondary.copy(alpha = 0.85f),
                    fontSize = 9.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 1.4.sp,
                )
            }
        }
    }
}

/**
 * Checks substrings of the trimmed, lowercased id in a fixed order, and the first match wins. For
 * example, "Chicken-Burger" becomes "chicken-burger", matches "burger" first and gets LunchDining
 * rather than the chicken icon. An empty id matches nothing and falls through to Restaurant.
 */
private fun categoryPlaceholderIcon(categoryId: String): ImageVector {
    val id = categoryId.trim().lowercase()
    return when {
        id.contains("burger") -> Icons.Rounded.LunchDining
        id.contains("sandwich") || id.contains("brood") || id.contains("wrap") -> Icons.Rounded.BakeryDining
        id.contains("chicken") || id.contains("kip") || id.contains("wing") || id.contains("bite") -> Icons.Rounded.LocalFireDepartment
        id.contains("side") || id.contains("frie") || id.contains("friet") -> Icons.Rounded.Fastfood
        id.contains("sauce") || id.contains("saus") || id.contains("dip") -> Icons.Rounded.WaterDrop
        id.contains("drink") || id.contains("drank") || id.contains("shake") -> Icons.Rounded.LocalBar
        id.contains("dessert") || id.contains("sweet") || id.contains("ice") -> Icons.Rounded.Icecream
        id.contains("salad") || id.contains("salade") || id.contains("veg") -> Icons.Rounded.Eco
        else -> Icons.Rounded.Restaurant
    }
}
