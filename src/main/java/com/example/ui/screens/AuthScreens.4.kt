package com.example.ui.screens

import android.app.Activity
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.ui.theme.GacExtendedColors
import com.example.ui.viewmodel.CustomerAccountViewModel

// Click and text lambdas of the customer sign-in modal: conflict password, conflict
// resolution buttons, mode switching and the labelled form fields. The state accessors
// below are declared together with the rest of CustomerAuthModal:
// private fun setMode(modeDelegate: MutableState<AuthMode>, mode: AuthMode)
// private fun setFirstName(firstNameDelegate: MutableState<String>, s: String)
// private fun setLastName(lastNameDelegate: MutableState<String>, s: String)
// private fun setPhone(phoneDelegate: MutableState<String>, s: String)
// private fun setEmail(emailDelegate: MutableState<String>, s: String)
// private fun getConflictPassword(conflictPasswordDelegate: MutableState<String>): String
// private fun setConflictPassword(conflictPasswordDelegate: MutableState<String>, s: String)

internal fun conflictPasswordChanged(conflictPasswordDelegate: MutableState<String>, s: String) {
    setConflictPassword(conflictPasswordDelegate, s)
}

@Composable
private fun existingPasswordLabel(isNl: Boolean) {
    // Any value other than isNl gets the English text.
    Text(if (isNl) "Bestaand wachtwoord" else "Existing Password")
}

internal fun resolveConflictWithEmailClicked(
    viewModel: CustomerAccountViewModel,
    conflictPasswordDelegate: MutableState<String>
) {
    // The password is read from state at click time, so the latest typed value is sent rather than
    // one captured at composition.
    viewModel.resolveConflictWithEmail(getConflictPassword(conflictPasswordDelegate))
}

@Composable
private fun RowScope.signInAndLinkButtonLabel(isNl: Boolean, colors: GacExtendedColors) {
    Text(if (isNl) "Verifiëren & Koppelen" else "Sign In & Link Account", color = colors.onCtaPrimary)
}

internal fun resolveConflictWithGoogleClicked(activity: Activity?, viewModel: CustomerAccountViewModel) {
    // With no Activity the click does nothing and gives no feedback, because the Google conflict
    // flow needs an Activity to start from.
    if (activity != null) viewModel.resolveConflictWithGoogle(activity)
}

@Composable
private fun RowScope.googleButtonLabel(colors: GacExtendedColors) {
    // Provider names are the same in both languages, so there is no isNl switch here.
    Text("Google", color = colors.textPrimary)
}

internal fun resolveConflictWithFacebookClicked(activity: Activity?, viewModel: CustomerAccountViewModel) {
    // Same rule as the Google button: a null Activity makes the click a silent no-op.
    if (activity != null) viewModel.resolveConflictWithFacebook(activity)
}

@Composable
private fun RowScope.facebookButtonLabel(colors: GacExtendedColors) {
    Text("Facebook", color = colors.textPrimary)
}

internal fun clearLinkConflictClicked(viewModel: CustomerAccountViewModel) {
    viewModel.clearLinkConflict()
}

@Composable
private fun RowScope.cancelButtonLabel(isNl: Boolean, colors: GacExtendedColors) {
    Text(if (isNl) "Annuleren" else "Cancel", color = colors.textSecondary)
}

internal fun authModeTabClicked(
    target: AuthMode,
    viewModel: CustomerAccountViewModel,
    modeDelegate: MutableState<AuthMode>
) {
    // The mode is switched before messages are cleared, so an error or notice from the previous
    // tab never shows under the new one.
    setMode(modeDelegate, target)
    viewModel.clearMessages()
}

@Composable
private fun RowScope.authModeTabLabel(
    selected: Boolean,
    colors: GacExtendedColors,
    label: String
) {
    // The selected tab is drawn in the primary CTA text colour and bold, and the others in body
    // colour at normal weight, all at 13 sp.
    val color = if (selected) colors.onCtaPrimary else colors.textBody
    val fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
    Text(label, color = color, fontSize = 13.sp, fontWeight = fontWeight)
}

internal fun firstNameChanged(firstNameDelegate: MutableState<String>, s: String) {
    setFirstName(firstNameDelegate, s)
}

@Composable
private fun firstNameLabel(isNl: Boolean) {
    Text(if (isNl) "Voornaam *" else "First name *")
}

@Composable
private fun firstNameIcon(colors: GacExtendedColors) {
    // A null contentDescription makes screen readers skip the icon, leaving the field label to
    // name the input.
    Icon(imageVector = Icons.Default.Person, contentDescription = null, tint = colors.accentText)
}

internal fun lastNameChanged(lastNameDelegate: MutableState<String>, s: String) {
    setLastName(lastNameDelegate, s)
}

@Composable
private fun lastNameLabel(isNl: Boolean) {
    Text(if (isNl) "Achternaam *" else "Last name *")
}

internal fun phoneChanged(phoneDelegate: MutableState<String>, s: String) {
    setPhone(phoneDelegate, s)
}

@Composable
private fun phoneLabel(isNl: Boolean) {
    Text(if (isNl) "Telefoonnummer *" else "Phone number *")
}

@Composable
private fun phoneIcon(colors: GacExtendedColors) {
    Icon(imageVector = Icons.Default.Phone, contentDescription = null, tint = colors.accentText)
}

internal fun emailChanged(emailDelegate: MutableState<String>, s: String) {
    setEmail(emailDelegate, s)
}

@Composable
private fun emailLabel(isNl: Boolean) {
    Text(if (isNl) "E-mailadres *" else "Email address *")
}
