package com.example.ui.screens

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.GacExtendedColors
import com.example.ui.viewmodel.CustomerAccountViewModel

// Content of the customer auth modal: header, status cards and either the
// link-conflict panel or the login / register / forgot-password form.
@Composable
fun authModalBody(
    viewModel: CustomerAccountViewModel,
    isNl: Boolean,
    colors: GacExtendedColors,
    uiState: State<CustomerAuthUiState>,
    mode: MutableState<AuthMode>,
    conflictPassword: MutableState<String>,
    activity: Activity?,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
) {
    // This is the same MutableState as mode, not a copy, so state.value and mode.value always read
    // the same value and a write through either name is seen through the other. The submit button,
    // its content and the back-to-login branch use this name.
    val state = mode
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(20.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Modal Header
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Taking the remaining width keeps the close button at its fixed 48 dp
                            // on the right, even when the title or reason is long.
                            Column(modifier = Modifier.weight(1f)) {
                                // A pending link conflict overrides the mode-based title, matching
                                // the body, which then shows the conflict panel instead of the
                                // form.
                                Text(
                                    text = if (uiState.value.linkConflict != null) {
                                        if (isNl) "Accounts Koppelen" else "Link Existing Account"
                                    } else when (mode.value) {
                                        AuthMode.LOGIN -> if (isNl) "Inloggen" else "Sign In"
                                        AuthMode.REGISTER -> if (isNl) "Account Aanmaken" else "Create Account"
                                        AuthMode.FORGOT -> if (isNl) "Wachtwoord Vergeten" else "Reset Password"
                                    },
                                    color = colors.textPrimary,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.titleLarge
                                )
                                // The !! below relies on this check. A null or blank reason shows
                                // nothing and adds no extra gap.
                                if (!uiState.value.authPromptReason.isNullOrBlank()) {
                                    Spacer(modifier = Modifier.height(2.dp))
                                    Text(
                                        text = uiState.value.authPromptReason!!,
                                        color = colors.accentText,
                                        fontSize = 12.sp
                                    )
                                }
                            }
                            // 48 dp matches the usual minimum touch target size.
                            IconButton(
                                onClick = { closeAuthModal(viewModel) },
                                modifier = Modifier.size(48.dp).testTag("auth_close_button")
                            ) {
                                closeIconContent(colors, isNl)
                            }
                        }

                        // The body below takes the remaining height and scrolls by itself, so the
                        // header and close button stay in place while long content scrolls.
                        Spacer(modifier = Modifier.height(10.dp))

                        // Main content column
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .verticalScroll(rememberScrollState())
                        ) {
                            // Firebase Not Configured Warning
                            if (!viewModel.isFirebaseReady()) {
                                // Shown while isFirebaseReady() is false. This card, the error
                                // card and the status card are independent, so any combination can
                                // appear at once, each followed by a 10 dp gap.
                                Card(
                                    shape = RoundedCornerShape(12.dp),
                                    colors = CardDefaults.cardColors(
                                        containerColor = colors.surfaceSecondary
                                    ),
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    cardContent(isNl, colors)
                                }
                                Spacer(modifier = Modifier.height(10.dp))
                            }

                            // Auth Error Card
                            uiState.value.authError?.let { errorMsg ->
                                Card(
                                    shape = RoundedCornerShape(12.dp),
                                    colors = CardDefaults.cardColors(
                                        containerColor = colors.errorContainer
                                    ),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .border(1.dp, colors.error, RoundedCornerShape(12.dp))
                                ) {
                                    errorCardContent(colors, errorMsg)
                                }
                                Spacer(modifier = Modifier.height(10.dp))
                            }

                            // Auth Status / Success Card
                            uiState.value.statusMessage?.let { statusMsg ->
                                Card(
                                    shape = RoundedCornerShape(12.dp),
                                    colors = CardDefaults.cardColors(
                                        containerColor = colors.statusActiveContainer
                                    ),
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    statusCardContent(colors, statusMsg)
                                }
                                Spacer(modifier = Modifier.height(10.dp))
                            }

                            // Link conflict panel (replaces the normal auth form).
                            uiState.value.linkConflict?.let { conflict ->
                                Card(
                                    shape = RoundedCornerShape(16.dp),
                                    colors = CardDefaults.cardColors(
                                        containerColor = colors.surfaceNested
                                    ),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .border(1.dp, colors.accent, RoundedCornerShape(16.dp))
                                ) {
                                    // The conflict panel gets its own password state, so what is
                                    // typed there is kept apart from the form's password field.
                                    linkConflictContent(isNl, conflict, colors, viewModel, conflictPassword, uiState, activity)
                                }
                            } ?: run {
                                // Mode Tab Switcher
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(colors.surfaceNested, RoundedCornerShape(12.dp))
                                        .border(1.dp, colors.border, RoundedCornerShape(12.dp))
                                        .padding(4.dp),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // Only LOGIN and REGISTER get tabs. FORGOT is entered through
                                    // the forgot link and left through the back-to-login button,
                                    // and while it is active neither tab shows as selected.
                                    val modes = listOf(
                                        AuthMode.LOGIN to (if (isNl) "Inloggen" else "Sign In"),
                                        AuthMode.REGISTER to (if (isNl) "Registreren" else "Register")
                                    )

                                    modes.forEach { (modeVal, label) ->
                                        val isSelected = mode.value == modeVal
                                        // The selected tab fills with the accent color. The other
                                        // stays transparent, so the switcher's nested-surface
                                        // background shows through.
                                        Button(
                                            onClick = {
                                                modeTabClick(modeVal, viewModel, mode)
                                            },
                                            modifier = Modifier
                                                .weight(1f)
                                                .height(42.dp),
                                            shape = RoundedCornerShape(10.dp),
                                            colors = ButtonDefaults.buttonColors(
                                                containerColor = if (isSelected) colors.accent else Color.Transparent
                                            )
                                        ) {
                                            modeTabContent(isSelected, colors, label)
                                        }
                                    }
                                }

                            // Everything from here to the end of this block, form and social
                            // buttons included, sits inside the run above, so it is drawn only
                            // while linkConflict is null.
                            Spacer(modifier = Modifier.height(14.dp))

                            // Credential Input Form
                                // Register specific fields
                            if (mode.value == AuthMode.REGISTER) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    OutlinedTextField(
                                        value = firstName.value,
                                        onValueChange = { onFirstNameChange(firstName, it) },
                                        modifier = Modifier
                                            .weight(1f)
                                            .testTag("auth_first_name_input"),
                                        label = { firstNameLabel(isNl) },
                                        leadingIcon = { firstNameTrailing(colors) },
                                        singleLine = true,
                                        colors = gacTextFieldColors()
                                    )
                                    OutlinedTextField(
                                        value = lastName.value,
                                        onValueChange = { onLastNameChange(lastName, it) },
                                        modifier = Modifier
                                            .weight(1f)
                                            .testTag("auth_last_name_input"),
                                        label = { lastNameLabel(isNl) },
                                        singleLine = true,
                                        colors = gacTextFieldColors()
                                    )
                                }
                                Spacer(modifier = Modifier.height(10.dp))
                                // KeyboardType only picks the soft keyboard layout and does not
                                // filter what is typed. The submit rule asks only that the phone
                                // is non-blank.
                                OutlinedTextField(
                                    value = phone.value,
                                    onValueChange = { onPhoneChange(phone, it) },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .testTag("auth_phone_input"),
                                    label = { phoneLabel(isNl) },
                                    leadingIcon = { phoneTrailing(colors) },
                                    keyboardOptions = KeyboardOptions(
                                        keyboardType = KeyboardType.Phone
                                    ),
                                    singleLine = true,
                                    colors = gacTextFieldColors()
                                )
                                Spacer(modifier = Modifier.height(10.dp))
                            }

                            // Email address field
                            OutlinedTextField(
                                value = email.value,
                                onValueChange = { onEmailChange(email, it) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("auth_email_input"),
                                label = { emailLabel(isNl) },
                                leadingIcon = { emailTrailing(colors) },
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Email
                                ),
                                singleLine = true,
                                colors = gacTextFieldColors()
                            )

                            // FORGOT asks for the email only, so the password field is not drawn
                            // in that mode. This code leaves the password value in the caller's
                            // state unchanged.
                            if (mode.value != AuthMode.FORGOT) {
                                Spacer(modifier = Modifier.height(10.dp))
                                OutlinedTextField(
                                    value = password.value,
                                    onValueChange = { onPasswordChange(password, it) },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .testTag("auth_password_input"),
                                    label = { passwordLabel(isNl) },
                                    leadingIcon = { passwordTrailing(colors) },
                                    visualTransformation = PasswordVisualTransformation(),
                                    singleLine = true,
                                    colors = gacTextFieldColors()
                                )
                            }

                            // The forgot link appears only in LOGIN. Other modes get a 12 dp
                            // spacer so the submit button keeps a gap above it.
                            if (mode.value == AuthMode.LOGIN) {
                                TextButton(
                                    onClick = { forgotClick(viewModel, mode) },
                                    modifier = Modifier
                                        .align(Alignment.End)
                                        .testTag("auth_forgot_button")
                                ) {
                                    forgotContent(isNl, colors)
                                }
                            } else {
                                Spacer(modifier = Modifier.height(12.dp))
                            }

                            // Submit is off while a request is loading or while the email is
                            // blank. LOGIN also needs a password of at least 6 characters, so
                            // "12345" keeps the button disabled and "123456" enables it. REGISTER
                            // adds non-blank first name, last name and phone to that same password
                            // rule. FORGOT needs only the email. A when expression with no else
                            // branch must cover every AuthMode value to compile.
                            val isEnabled = !uiState.value.loading && email.value.isNotBlank() && when (mode.value) {
                                    AuthMode.LOGIN -> password.value.length >= 6
                                    AuthMode.REGISTER -> firstName.value.isNotBlank() &&
                                                         lastName.value.isNotBlank() &&
                                                         phone.value.isNotBlank() &&
                                                         password.value.length >= 6
                                    AuthMode.FORGOT -> true
                                }

                            Button(
                                onClick = { submitClick(viewModel, state, email, password, firstName, lastName, phone) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(50.dp)
                                    .testTag("auth_submit_button"),
                                enabled = isEnabled,
                                shape = RoundedCornerShape(14.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = colors.ctaPrimary,
                                    contentColor = colors.onCtaPrimary,
                                    disabledContainerColor = colors.ctaDisabled,
                                    disabledContentColor = colors.onCtaDisabled
                                )
                            ) {
                                submitContent(colors, isNl, uiState, state)
                            }

                            // FORGOT replaces the social sign-in section with a single way back to
                            // login. LOGIN and REGISTER both show the divider and the provider
                            // buttons.
                            if (state.value == AuthMode.FORGOT) {
                                TextButton(
                                    onClick = { backToLoginClick(state) },
                                    modifier = Modifier.align(Alignment.CenterHorizontally)
                                ) {
                                    backToLoginContent(isNl, colors)
                                }
                            } else {
                                Spacer(modifier = Modifier.height(16.dp))

                                // Social auth
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Start
                                ) {
                                    HorizontalDivider(modifier = Modifier.weight(1f), color = colors.divider)
                                    // The leading and trailing spaces pad the label away from the
                                    // dividers on both sides.
                                    Text(
                                        text = if (isNl) "  OF GA VERDER MET  " else "  OR CONTINUE WITH  ",
                                        color = colors.textSecondary,
                                        fontSize = 11.sp
                                    )
                                    HorizontalDivider(modifier = Modifier.weight(1f), color = colors.divider)
                                }
                                Spacer(modifier = Modifier.height(12.dp))

                                // Google and Facebook sign-in; both need an activity and no pending request.
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // Both provider buttons stay disabled while loading or when no
                                    // Activity is available, so their click handlers run only when
                                    // activity was non-null at the last composition.
                                    OutlinedButton(
                                        onClick = { googleClick(activity, viewModel) },
                                        modifier = Modifier
                                            .weight(1f)
                                            .height(48.dp)
                                            .testTag("auth_google_button"),
                                        enabled = !uiState.value.loading && activity != null,
                                        shape = RoundedCornerShape(12.dp),
                                        border = androidx.compose.foundation.BorderStroke(1.dp, colors.border)
                                    ) {
                                        googleContent(colors)
                                    }
                                    OutlinedButton(
                                        onClick = { facebookClick(activity, viewModel) },
                                        modifier = Modifier
                                            .weight(1f)
                                            .height(48.dp)
                                            .testTag("auth_facebook_button"),
                                        enabled = !uiState.value.loading && activity != null,
                                        shape = RoundedCornerShape(12.dp),
                                        border = androidx.compose.foundation.BorderStroke(1.dp, colors.border)
                                    ) {
                                        facebookContent(colors)
                                    }
                                }
                            }
                            }
                        }
                    }
}
