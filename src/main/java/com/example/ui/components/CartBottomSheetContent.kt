/*
 * Declares a module-internal composable lambda that emits nothing when invoked.
 */
package com.example.ui.components

import androidx.compose.runtime.Composable

internal val cartBottomSheetContent: @Composable () -> Unit = {
}
