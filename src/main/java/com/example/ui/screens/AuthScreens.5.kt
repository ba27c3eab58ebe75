package com.example.ui.screens

import android.app.Activity
import androidx.compose.foundation.layout.Alignment
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.GacExtendedColors
import com.example.ui.theme.GacTheme
import com.example.ui.viewmodel.CustomerAccountViewModel
import com.example.ui.viewmodel.CustomerUiState

// Pieces of the customer sign-in, registration and password reset modal,
// plus the shared text field colour set.
@Composable
private fun AuthFormFields(
    isNl: Boolean,
    mode: AuthMode,
    colors: GacExtendedColors,
    email: String,
    password: String,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit
) {

    // Email
    OutlinedTextField(
        value = email,
        onValueChange = onEmailChange,
        label = {
            if (isNl) Text("E-mailadres *") else Text("Email Address *")
        },
        leadingIcon = {
            Icon(
                imageVector = Icons.Default.Email,
                contentDescription = null,
                tint = colors.accentText
            )
        },
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        modifier = Modifier.fillMaxWidth(),
        colors = gacTextFieldColors()
    )

    // Password
    if (mode != AuthMode.FORGOT) {
        // Only sign-in and registration need a password; in FORGOT mode this field is not shown,
        // but the caller's password value is left as it is.
        OutlinedTextField(
            value = password,
            onValueChange = { onPasswordChange(it) },
            label = { Text(if (isNl) "Wachtwoord *" else "Password *") },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Default.Lock,
                    contentDescription = null,
                    tint = colors.accentText
                )
            },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            shape = RoundedCornerShape(14.dp),
            modifier = Modifier.fillMaxWidth(),
            colors = gacTextFieldColors()
        )
    }
}

@Composable
private fun AuthActionRow(
    mode: AuthMode,
    isNl: Boolean,
    colors: GacExtendedColors,
    viewModel: CustomerAccountViewModel,
    onModeChange: (AuthMode) -> Unit
) {
    // The forgot-password link appears only on the sign-in form.
    if (mode == AuthMode.LOGIN) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // The mode switches first, then messages are cleared, so any error or notice from
            // sign-in does not carry over onto the reset form.
            TextButton(
                onClick = {
                    onModeChange(AuthMode.FORGOT)
                    viewModel.clearMessages()
                }
            ) {
                Text(
                    if (isNl) "Wachtwoord vergeten?" else "Forgot password?",
                    color = colors.accentText,
                    fontSize = 12.sp
                )
            }
        }
    }
}

@Composable
private fun PrimarySubmitButton(
    mode: AuthMode,
    isNl: Boolean,
    colors: GacExtendedColors,
    uiState: CustomerUiState,
    viewModel: CustomerAccountViewModel,
    firstName: String,
    lastName: String,
    phone: String,
    email: String,
    password: String
) {
    // One button serves all three modes; the mode picks the view model call and the label, so a
    // new AuthMode must be added to both `when` blocks.
    Button(
        onClick = {
            when (mode) {
                AuthMode.LOGIN -> viewModel.loginWithEmail(email, password)
                // Registration is the only call that uses the name and phone values, which come
                // from the caller because this file shows no fields for them.
                AuthMode.REGISTER -> viewModel.registerWithEmail(firstName, lastName, phone, email, password)
                // A reset needs only the email, so any typed password is not sent.
                AuthMode.FORGOT -> viewModel.sendPasswordReset(email)
            }
        },
        enabled = !uiState.loading,
        modifier = Modifier.fillMaxWidth()
            .height(48.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = colors.ctaPrimary,
            contentColor = colors.textPrimary,
            disabledContainerColor = colors.surfaceSecondary
        )
    ) {
        // While loading, the button is disabled and shows a spinner instead of its label, so
        // repeated taps cannot start a second request.
        if (uiState.loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = colors.onCtaPrimary,
                strokeWidth = 2.dp
            )
        } else {
            Text(
                when (mode) {
                    AuthMode.LOGIN -> if (isNl) "Inloggen" else "Sign In"
                    AuthMode.REGISTER -> if (isNl) "Account Aanmaken" else "Create Account"
                    AuthMode.FORGOT -> if (isNl) "Stuur Herstelmail" else "Send Reset Email"
                },
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
private fun AuthModeSwitcher(
    mode: AuthMode,
    isNl: Boolean,
    colors: GacExtendedColors,
    onModeChange: (AuthMode) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {

        // The switcher offers only the way back from a reset; in other modes it draws an empty
        // row.
        if (mode == AuthMode.FORGOT) {
            TextButton(
                onClick = { onModeChange(AuthMode.LOGIN) },
                contentPadding = PaddingValues(horizontal = 8.dp)
            ) {
                Text(
                    if (isNl) "Terug naar inloggen" else "Back to sign in",
                    color = colors.textBody
                )
            }
        }
    }
}

@Composable
private fun SocialAuthSection(
    isNl: Boolean,
    mode: AuthMode,
    colors: GacExtendedColors,
    viewModel: CustomerAccountViewModel,
    activity: Activity?
) {
    // The reset flow offers no social sign-in, so nothing is drawn in FORGOT mode.
    if (mode == AuthMode.FORGOT) return

    Column {

        Row(verticalAlignment = Alignment.CenterVertically) {

            // Both dividers have weight 1f, so they share the width left after the label equally,
            // which keeps the label centred.
            HorizontalDivider(
                modifier = Modifier.weight(1f)
            )

            // The spaces keep the label off the divider lines.
            Text(if (isNl) " OF " else " OR ")

            HorizontalDivider(
                modifier = Modifier.weight(1f)
            )
        }

        Row {

            // Equal weights give both provider buttons half the row each.
            OutlinedButton(
                onClick = {
                    if (activity != null) {
                        viewModel.signInWithGoogle(activity)
                    }
                },
                modifier = Modifier.weight(1f)
            ) {
                Text("Google", color = colors.textPrimary, fontWeight = FontWeight.SemiBold)
            }

            OutlinedButton(
                onClick = {
                    if (activity != null) {
                        viewModel.signInWithFacebook(activity)
                    }
                },
                modifier = Modifier.weight(1f)
            ) {
                Text("Facebook", color = colors.textPrimary, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * This reads GacTheme.colors, so it must be called from a composable; focused and unfocused
 * backgrounds match, so only the border, label and cursor change on focus.
 */
@Composable
fun gacTextFieldColors(): TextFieldColors {
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor        = GacTheme.colors.textPrimary,
        unfocusedTextColor      = GacTheme.colors.textPrimary,
        focusedContainerColor   = GacTheme.colors.surfaceNested,
        unfocusedContainerColor = GacTheme.colors.surfaceNested,
        cursorColor             = GacTheme.colors.accent,
        focusedBorderColor      = GacTheme.colors.accent,
        unfocusedBorderColor    = GacTheme.colors.border,
        focusedLabelColor       = GacTheme.colors.accentText,
        unfocusedLabelColor     = GacTheme.colors.textSecondary,
        focusedPlaceholderColor = GacTheme.colors.textSecondary,
        unfocusedPlaceholderColor = GacTheme.colors.textSecondary
    )
}
