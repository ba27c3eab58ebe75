package com.example.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.model.AppLanguage
import com.example.ui.theme.GacTheme
import com.example.ui.viewmodel.CustomerAccountViewModel

// Walks the ContextWrapper chain until the hosting activity is found.
fun Context.findActivity(): Activity? {
    var c = this
    while (c is ContextWrapper) {
        // An Activity is itself a ContextWrapper, so it must be checked before unwrapping.
        if (c is Activity) return c
        c = c.baseContext
    }
    return null
}

@Composable
fun CustomerAuthModal(
    language: AppLanguage,
    viewModel: CustomerAccountViewModel
) {
    val uiState by viewModel.uiState.collectAsState()
    // Returning before any remember call drops all form state while the sheet is hidden, so
    // reopening it starts in LOGIN mode with empty fields.
    if (!uiState.showAuthSheet) return

    val colors = GacTheme.colors
    val context = LocalContext.current
    // Null when no Activity wraps the context.
    val activity = remember(context) { context.findActivity() }
    val isNl = language == AppLanguage.NL

    val mode = remember { mutableStateOf(AuthMode.LOGIN) }

    // Form fields
    val firstName = remember { mutableStateOf("") }
    val lastName = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val conflictPassword = remember { mutableStateOf("") }

    // While loading, back press, outside taps and dismiss requests are all ignored, so the sheet
    // cannot close mid-request.
    Dialog(
        onDismissRequest = { if (!uiState.loading) viewModel.dismissAuthSheet() },
        properties = DialogProperties(
            dismissOnBackPress = !uiState.loading,
            dismissOnClickOutside = !uiState.loading,
            usePlatformDefaultWidth = false
        )
    ) {
        // Platform default width is off, so these fractions take 94% of the window width and 88%
        // of its height. The border and the shape share the 24dp radius so their corners line up.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .fillMaxHeight(0.88f)
                .border(1.5.dp, colors.accent, RoundedCornerShape(24.dp)),
            shape = RoundedCornerShape(24.dp),
            color = colors.surface
        ) {
            CustomerAuthModalContent(
                viewModel,
                isNl,
                colors,
                uiState,
                mode,
                conflictPassword,
                activity,
                firstName,
                lastName,
                phone,
                email,
                password
            )
        }
    }
}
