/*
 * Builds the account page from four view model flows: the signed-in user, the profile, saved
 * addresses and UI state. When no user is signed in, it shows only a sign-in prompt. Otherwise it
 * shows editable profile details, addresses, notification switches, sign-in methods, and sign-out
 * and delete actions. Text fields keep their drafts in local remembered state and reach the view
 * model only when a button is pressed, while switches and link actions call it at once. The
 * appearance choice, update card and About, Contact and Diagnostics links are shown in both cases
 * and report back through the caller's callbacks.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.AppLanguage
import com.example.model.AppThemeMode
import com.example.model.SavedAddress
import com.example.ui.components.AppUpdateCard
import com.example.ui.theme.GacTheme
import com.example.ui.viewmodel.CustomerAccountViewModel
import com.example.update.AppUpdateUiState

@Composable
fun AccountScreen(
    currentLanguage: AppLanguage,
    viewModel: CustomerAccountViewModel,
    updateState: AppUpdateUiState,
    onCheckUpdate: () -> Unit,
    onDownloadUpdate: () -> Unit,
    onCancelDownload: () -> Unit,
    onInstallUpdate: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenContact: () -> Unit,
    onOpenSupport: () -> Unit,
    selectedThemeMode: AppThemeMode,
    onSelectThemeMode: (AppThemeMode) -> Unit
) {
    val colors = GacTheme.colors
    val isNl = currentLanguage == AppLanguage.NL
    val user by viewModel.currentUser.collectAsState()
    val profile by viewModel.profile.collectAsState()
    val addresses by viewModel.addresses.collectAsState()
    val uiState by viewModel.uiState.collectAsState()
    // findActivity can give null when the context does not wrap an activity. The Link Facebook
    // button is then hidden, because linkFacebook takes an activity.
    val activity = LocalContext.current.findActivity()
    val fieldColors = gacTextFieldColors()

    Column(modifier = Modifier.fillMaxSize().background(colors.background).verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text(if (isNl) "MIJN ACCOUNT" else "MY ACCOUNT", style = MaterialTheme.typography.displaySmall, color = colors.accentText)
        Spacer(Modifier.height(12.dp))
        // The status message and the auth error are independent, so both notices can show at once,
        // with the status first.
        uiState.statusMessage?.let { AccountNotice(it, colors.statusActiveContainer, colors.statusActiveText, "account_status_message") }
        uiState.authError?.let { AccountNotice(it, colors.errorContainer, colors.onErrorContainer, "account_error_message") }

        // With no signed-in user, only the sign-in card is added here; everything in the else
        // branch needs an account.
        if (user == null) {
            SectionCard(if (isNl) "Inloggen" else "Sign in") {
                Text(
                    if (isNl) "Log in voor je gegevens, adressen en bestelgeschiedenis." else "Sign in for your details, addresses and order history.",
                    color = colors.textBody
                )
                // Opens the shared auth sheet with a reason text; unlike the cart sheet, it passes
                // no openCartAfterAuth flag.
                Button(
                    onClick = { viewModel.openAuthSheet(if (isNl) "Log in om je account te beheren." else "Sign in to manage your account.") },
                    modifier = Modifier.fillMaxWidth().testTag("account_sign_in_button"),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.ctaPrimary)
                ) {
                    Text(if (isNl) "Inloggen / Registreren" else "Sign in / Register", color = colors.onCtaPrimary)
                }
            }
        } else {
            // The drafts are keyed on the profile object, so whenever a different profile arrives,
            // the fields reset to its values and any unsaved edits are dropped.
            val pf = profile
            var firstName by remember(pf) { mutableStateOf(pf?.firstName.orEmpty()) }
            var lastName by remember(pf) { mutableStateOf(pf?.lastName.orEmpty()) }
            var phone by remember(pf) { mutableStateOf(pf?.phone.orEmpty()) }
            SectionCard(if (isNl) "Profiel" else "Profile") {
                Text(user?.email.orEmpty(), color = colors.textPrimary)
                // A missing profile gives null here, which hides the warning; only an explicit
                // false shows it.
                if (pf?.emailVerified == false) {
                    Text(if (isNl) "E-mailadres nog niet bevestigd." else "Email not verified yet.", color = colors.warning, fontSize = 13.sp)
                    Row {
                        TextButton(onClick = { viewModel.resendVerification() }, modifier = Modifier.testTag("account_resend_verification_button")) {
                            Text(if (isNl) "Opnieuw versturen" else "Resend email", color = colors.accentText)
                        }
                        TextButton(onClick = { viewModel.refreshUserSession() }, modifier = Modifier.testTag("account_refresh_button")) {
                            Text(if (isNl) "Ik heb bevestigd" else "I've verified", color = colors.accentText)
                        }
                    }
                }
                OutlinedTextField(firstName, { firstName = it }, label = { Text(if (isNl) "Voornaam" else "First name") }, singleLine = true,
                    colors = fieldColors, modifier = Modifier.fillMaxWidth().testTag("account_first_name_input"))
                OutlinedTextField(lastName, { lastName = it }, label = { Text(if (isNl) "Achternaam" else "Last name") }, singleLine = true,
                    colors = fieldColors, modifier = Modifier.fillMaxWidth().testTag("account_last_name_input"))
                OutlinedTextField(phone, { phone = it }, label = { Text(if (isNl) "Telefoon" else "Phone") }, singleLine = true,
                    colors = fieldColors, modifier = Modifier.fillMaxWidth().testTag("account_phone_input"))
                // Disabled while uiState.loading is true. It sends the three drafts as typed,
                // because this screen does not trim them.
                AccountButton(if (isNl) "Profiel opslaan" else "Save profile", "account_save_profile_button", enabled = !uiState.loading) {
                    viewModel.saveProfileDetails(firstName, lastName, phone)
                }
            }

            // Not keyed on the profile, so a half-filled new address survives profile updates. It
            // starts as an empty SavedAddress and is reset to one after each save.
            var newAddress by remember { mutableStateOf(SavedAddress()) }
            SectionCard(if (isNl) "Bezorgadressen" else "Delivery addresses") {
                addresses.forEach { address ->
                    Column(Modifier.testTag("account_address_${address.id}")) {
                        // Blank parts are dropped before joining. For example, label Home and line
                        // Main 1 give "Home · Main 1", a blank label gives just "Main 1", and the
                        // default address also gets a suffix.
                        Text(
                            listOf(address.label, address.formattedLine()).filter { it.isNotBlank() }.joinToString(" · ") +
                                if (address.isDefault) (if (isNl) " (standaard)" else " (default)") else "",
                            color = colors.textPrimary
                        )
                        Row {
                            // The current default gets no Make default button, while every address
                            // gets Delete.
                            if (!address.isDefault) {
                                TextButton(onClick = { viewModel.setDefaultAddress(address.id) }) {
                                    Text(if (isNl) "Maak standaard" else "Make default", color = colors.accentText, fontSize = 12.sp)
                                }
                            }
                            TextButton(onClick = { viewModel.deleteAddress(address.id) }) {
                                Text(if (isNl) "Verwijderen" else "Delete", color = colors.error, fontSize = 12.sp)
                            }
                        }
                    }
                }
                OutlinedTextField(newAddress.label, { newAddress = newAddress.copy(label = it) }, label = { Text(if (isNl) "Naam (bijv. Thuis)" else "Label (e.g. Home)") },
                    singleLine = true, colors = fieldColors, modifier = Modifier.fillMaxWidth().testTag("account_address_label_input"))
                // AddressFields reports each edit as a whole new SavedAddress, which replaces the
                // draft.
                AddressFields(newAddress, isNl, "account_address") { newAddress = it }
                // Enabled only when the draft passes isValidForDelivery and nothing is loading.
                // The draft is cleared right after saveAddress is called, without waiting for its
                // result.
                AccountButton(if (isNl) "Adres opslaan" else "Save address", "account_save_address_button", enabled = newAddress.isValidForDelivery() && !uiState.loading) {
                    viewModel.saveAddress(newAddress)
                    newAddress = SavedAddress()
                }
            }

            val prefs = pf?.notificationPreferences
            // With no profile or no preference object, the whole Notifications card is left out.
            if (prefs != null) {
                SectionCard(if (isNl) "Meldingen" else "Notifications") {
                    PreferenceSwitch(if (isNl) "Bestelupdates" else "Order updates", prefs.orderUpdates, "account_pref_order_updates") {
                        // Each switch sends the whole preference object with one field changed,
                        // based on prefs as last composed.
                        viewModel.updateNotificationPreferences(prefs.copy(orderUpdates = it))
                    }
                    PreferenceSwitch(if (isNl) "Acties" else "Promotions", prefs.promotions, "account_pref_promotions") {
                        viewModel.updateNotificationPreferences(prefs.copy(promotions = it))
                    }
                    PreferenceSwitch(if (isNl) "Nieuws" else "News", prefs.news, "account_pref_news") {
                        viewModel.updateNotificationPreferences(prefs.copy(news = it))
                    }
                }
            }

            // Sign-in methods: any but the last can be unlinked; password and Facebook can be added.
            val providers = pf?.authProviders.orEmpty()
            // The password drafts are not keyed, so they persist across profile updates.
            // currentPassword is also read by the delete dialog below.
            var newPassword by remember { mutableStateOf("") }
            var currentPassword by remember { mutableStateOf("") }
            SectionCard(if (isNl) "Inlogmethodes" else "Sign-in methods") {
                providers.forEach { provider ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Known provider ids get friendly names, and any other id is shown as it
                        // is.
                        val label = when (provider) {
                            "password" -> if (isNl) "E-mail en wachtwoord" else "Email and password"
                            "google.com" -> "Google"
                            "facebook.com" -> "Facebook"
                            else -> provider
                        }
                        Text(label, color = colors.textPrimary, modifier = Modifier.weight(1f))
                        if (providers.size > 1) {
                            TextButton(onClick = { viewModel.unlinkProvider(provider) }, modifier = Modifier.testTag("account_unlink_$provider")) {
                                Text(if (isNl) "Ontkoppelen" else "Unlink", color = colors.error, fontSize = 12.sp)
                            }
                        }
                    }
                }
                // The current-password field is shown only while a password sign-in is linked.
                if ("password" in providers) {
                    OutlinedTextField(currentPassword, { currentPassword = it }, label = { Text(if (isNl) "Huidig wachtwoord" else "Current password") },
                        singleLine = true, visualTransformation = PasswordVisualTransformation(), colors = fieldColors,
                        modifier = Modifier.fillMaxWidth().testTag("account_current_password_input"))
                }
                OutlinedTextField(newPassword, { newPassword = it }, label = { Text(if (isNl) "Nieuw wachtwoord" else "New password") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation(), colors = fieldColors,
                    modifier = Modifier.fillMaxWidth().testTag("account_new_password_input"))
                if ("password" in providers) {
                    // Changing the password needs a non-blank current password and a new one of at
                    // least 6 characters; for example, a 5-character new password leaves the
                    // button disabled.
                    AccountButton(if (isNl) "Wachtwoord wijzigen" else "Change password", "account_change_password_button",
                        enabled = currentPassword.isNotBlank() && newPassword.length >= 6) {
                        viewModel.changePassword(currentPassword, newPassword)
                    }
                } else {
                    // Without a password provider, the same new-password field links a password
                    // instead, with the same 6-character minimum and no current password.
                    AccountButton(if (isNl) "Wachtwoord koppelen" else "Link password", "account_link_password_button", enabled = newPassword.length >= 6) {
                        viewModel.linkPassword(newPassword)
                    }
                }
                if ("facebook.com" !in providers && activity != null) {
                    AccountButton(if (isNl) "Facebook koppelen" else "Link Facebook", "account_link_facebook_button") { viewModel.linkFacebook(activity) }
                }
            }

            // This only opens the confirmation; nothing is deleted until the dialog's Delete
            // button is pressed.
            var confirmDelete by remember { mutableStateOf(false) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(bottom = 12.dp)) {
                OutlinedButton(onClick = { viewModel.logout() }, border = BorderStroke(1.dp, colors.accent), modifier = Modifier.testTag("account_sign_out_button")) {
                    Text(if (isNl) "Uitloggen" else "Sign out", color = colors.textPrimary)
                }
                TextButton(onClick = { confirmDelete = true }, modifier = Modifier.testTag("account_delete_button")) {
                    Text(if (isNl) "Account verwijderen" else "Delete account", color = colors.error)
                }
            }
            // Confirming passes the current-password draft typed above, or null when that draft is
            // blank. The dialog text asks for the password only when a password sign-in is linked.
            if (confirmDelete) {
                AlertDialog(
                    onDismissRequest = { confirmDelete = false },
                    containerColor = colors.surface,
                    title = { Text(if (isNl) "Account verwijderen?" else "Delete account?", color = colors.textPrimary) },
                    text = {
                        Text(
                            if (isNl) "Je account en gegevens worden definitief verwijderd." +
                                (if ("password" in providers) " Vul hierboven je huidige wachtwoord in." else "")
                            else "Your account and data will be deleted permanently." +
                                (if ("password" in providers) " Enter your current password above." else ""),
                            color = colors.textBody
                        )
                    },
                    confirmButton = {
                        TextButton(onClick = {
                            confirmDelete = false
                            viewModel.deleteAccount(currentPassword.ifBlank { null })
                        }, modifier = Modifier.testTag("account_delete_confirm_button")) {
                            Text(if (isNl) "Verwijderen" else "Delete", color = colors.error)
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { confirmDelete = false }) { Text(if (isNl) "Annuleren" else "Cancel", color = colors.textPrimary) }
                    }
                )
            }
        }

        // Shown whether or not anyone is signed in, with one chip per AppThemeMode entry. The when
        // must cover every entry, so a new mode cannot compile without a label.
        SectionCard(if (isNl) "Weergave" else "Appearance") {
            AppThemeMode.entries.forEach { mode ->
                val label = when (mode) {
                    AppThemeMode.SYSTEM -> if (isNl) "Systeem" else "System"
                    AppThemeMode.LIGHT -> if (isNl) "Licht" else "Light"
                    AppThemeMode.DARK -> if (isNl) "Donker" else "Dark"
                }
                // Selecting a chip only reports the mode to the caller. The chip is marked from
                // selectedThemeMode, so it changes once the caller passes the new mode back.
                ChoiceChip(label, selectedThemeMode == mode, "account_theme_${mode.storageKey}") { onSelectThemeMode(mode) }
            }
        }

        // The update card keeps no state here: it shows updateState and forwards its four actions
        // to the caller.
        AppUpdateCard(
            language = currentLanguage,
            state = updateState,
            onCheckForUpdates = onCheckUpdate,
            onDownloadUpdate = onDownloadUpdate,
            onCancelDownload = onCancelDownload,
            onInstallUpdate = onInstallUpdate,
            modifier = Modifier.padding(bottom = 12.dp)
        )

        Row {
            TextButton(onClick = onOpenAbout, modifier = Modifier.testTag("account_about_button")) {
                Text(if (isNl) "Over ons" else "About", color = colors.accentText)
            }
            TextButton(onClick = onOpenContact, modifier = Modifier.testTag("account_contact_button")) {
                Text("Contact", color = colors.accentText)
            }
            // The support callback is the one behind the button labelled Diagnostics.
            TextButton(onClick = onOpenSupport, modifier = Modifier.testTag("account_support_button")) {
                Text(if (isNl) "Diagnose" else "Diagnostics", color = colors.accentText)
            }
        }
    }
}

/**
 * Shows a coloured notice card; the caller chooses the container and text colours and the test
 * tag.
 */
@Composable
private fun AccountNotice(text: String, container: Color, content: Color, tag: String) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = container)
    ) {
        Text(text, color = content, modifier = Modifier.padding(12.dp).testTag(tag))
    }
}

/**
 * Builds a full-width primary button. The label colour is set by hand to match enabled, because an
 * explicit colour overrides the button's own content colour.
 */
@Composable
private fun AccountButton(label: String, tag: String, enabled: Boolean = true, onClick: () -> Unit) {
    val colors = GacTheme.colors
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().testTag(tag),
        colors = ButtonDefaults.buttonColors(containerColor = colors.ctaPrimary, disabledContainerColor = colors.ctaDisabled)
    ) {
        Text(label, color = if (enabled) colors.onCtaPrimary else colors.onCtaDisabled, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Keeps no state of its own: it shows checked as given and only reports taps, so the switch moves
 * when the new preference comes back through the caller's state.
 */
@Composable
private fun PreferenceSwitch(label: String, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = GacTheme.colors.textBody, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag(tag))
    }
}
