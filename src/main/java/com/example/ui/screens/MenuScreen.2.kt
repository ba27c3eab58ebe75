/*
 * Builds two parts of a menu screen in Compose: a filter chip that selects every category at once,
 * and the centered content of an error card that offers a retry. The chip never touches the
 * MutableState directly and goes through readSelectedCategoryId and writeSelectedCategoryId, so
 * its highlight follows whichever chip last wrote the shared selection. The error content passes
 * its Button's RowScope on to RefreshButtonContent. Every label switches between Dutch and English
 * on isNl.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.DynamicCategoryItem
import com.example.ui.theme.GacExtendedColors

// Pieces of the MenuScreen content: the "all" category chip item with its label,
// the key of the category items, and the content of the error card with its refresh button.
// Members used here but declared with the rest of MenuScreen:
//   fun readSelectedCategoryId(selectedCategoryId: MutableState<String>): String
//   fun writeSelectedCategoryId(selectedCategoryId: MutableState<String>, value: String)
//   @Composable fun RefreshButtonContent(isNl: Boolean, colors: GacExtendedColors, scope: RowScope)
@Composable
fun LazyItemScope.AllCategoriesChip(
    colors: GacExtendedColors,
    selectedCategoryId: MutableState<String>,
    isNl: Boolean
) {
    // The chip counts as selected only when the shared id equals "all", the same literal its click
    // writes, so a tap highlights it on the next recomposition.
    val isSelected = readSelectedCategoryId(selectedCategoryId) == "all"
    // Tapping an already selected chip writes "all" again and does not deselect it. isSelected
    // switches the container, label and border between accent colors and surfaceNested, textBody
    // and border.
    FilterChip(
        selected = isSelected,
        onClick = { writeSelectedCategoryId(selectedCategoryId, "all") },
        label = {
            Text(
                text = if (isNl) "Alles" else "All Dishes",
                fontSize = 13.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
            )
        },
        shape = RoundedCornerShape(20.dp),
        colors = FilterChipDefaults.filterChipColors(
            containerColor = colors.surfaceNested,
            labelColor = colors.textBody,
            selectedContainerColor = colors.accent,
            selectedLabelColor = colors.onCtaPrimary
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = isSelected,
            borderColor = if (isSelected) colors.accent else colors.border
        )
    )
}

// Stable key for the dynamic category items.
fun dynamicCategoryKey(it: DynamicCategoryItem): Any = it.id

/**
 * onRefreshMenu goes to the button unchanged, so the retry behaviour is decided by the caller.
 */
@Composable
fun ColumnScope.ErrorCardContent(
    colors: GacExtendedColors,
    isNl: Boolean,
    onRefreshMenu: () -> Unit
) {
    // The 20dp padding and horizontal centering apply to the icon, both texts and the button
    // stacked from the top.
    Column(
        modifier = Modifier.padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // A null contentDescription leaves the icon decorative for accessibility services, so the
        // title below carries the meaning.
        Icon(
            imageVector = Icons.Default.RestaurantMenu,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = colors.accentText
        )
        // The 10dp, 6dp and 14dp spacers separate the icon, title, message and button.
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = if (isNl) "Menu tijdelijk niet bereikbaar" else "Unable to load live menu",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = colors.textPrimary
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = if (isNl) "Controleer je internetverbinding en probeer het opnieuw."
                   else "Please check your connection and try refreshing.",
            fontSize = 13.sp,
            color = colors.textSecondary
        )
        Spacer(modifier = Modifier.height(14.dp))
        // The fixed 48dp height keeps the button a comfortable touch target whatever its content.
        Button(
            onClick = onRefreshMenu,
            modifier = Modifier.height(48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = colors.ctaPrimary)
        ) {
            // Inside the Button content lambda, this is a RowScope, passed on so
            // RefreshButtonContent can lay out its children as a row.
            RefreshButtonContent(isNl = isNl, colors = colors, scope = this)
        }
    }
}
