/*
 * Draws the customer sign-in dialog and sends its input to CustomerAccountViewModel.
 * CustomerAuthModal collects the view model's ui state and returns early unless showAuthSheet is
 * set. It keeps the mode and every form field in remembered MutableState objects and hands them to
 * authModalBody. authModalBody reads the state through its State holder and shows notice, error
 * and status cards. It then shows either ConflictCardContent, when a link conflict exists, or the
 * login, register or forgot-password form. Small top-level handlers write those MutableState
 * objects or call view model methods, and every request button is disabled while uiState.loading
 * is true.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.sp
import com.example.ui.theme.GacExtendedColors
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Link
import com.example.model.AccountLinkConflict
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import com.example.ui.viewmodel.CustomerUiState

// Walks the ContextWrapper chain until the hosting activity is found.
fun Context.findActivity(): Activity? {
    // Starts at the receiver. Activity is itself a ContextWrapper, so the type check inside the
    // loop catches it before any further unwrapping.
    var c = this
    while (c is ContextWrapper) {
        if (c is Activity) return c
        // Each step moves one level down to the base context. When a context that is not a wrapper
        // is reached without meeting an Activity, the loop ends and null is returned. This is the
        // case for the application context.
        c = c.baseContext
    }
    return null
}

/**
 * Entry point of the modal. The language picks Dutch or English text, and the view model's uiState
 * decides both visibility and the busy state. Nothing at all is drawn while showAuthSheet is
 * false.
 */
@Composable
fun CustomerAuthModal(
    language: AppLanguage,
    viewModel: CustomerAccountViewModel
) {
    // The State holder is kept next to the delegated value. authModalBody receives the holder, not
    // a snapshot, so it reads the current value during its own composition.
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState by uiStateHolder
    // Returning before the remember calls drops their slots from the composition while the sheet
    // is hidden. Each new opening therefore starts in LOGIN with empty fields and an empty
    // conflict password.
    if (!uiState.showAuthSheet) return

    val colors = GacTheme.colors
    val context = LocalContext.current
    // Keyed on context, so the lookup reruns only when the context object changes. A null result
    // disables the Google and Facebook buttons further down.
    val activity = remember(context) { context.findActivity() }
    // Every language other than NL gets the English texts throughout the modal.
    val isNl = language == AppLanguage.NL

    // Current form mode. It is read and written by the tabs, the forgot-password link and the
    // back-to-login link inside authModalBody.
    val mode = remember { mutableStateOf(AuthMode.LOGIN) }

    // Form fields
    val firstName = remember { mutableStateOf("") }
    val lastName = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // Holds the password typed into the link-conflict card. It is separate from password, so the
    // conflict card and the normal form never share a typed value.
    val conflictPassword = remember { mutableStateOf("") }

    // While a request is loading, back press and outside taps are switched off, and
    // onDismissRequest also ignores them. Those gestures cannot close the sheet mid-request.
    Dialog(
        onDismissRequest = { if (!uiState.loading) viewModel.dismissAuthSheet() },
        properties = DialogProperties(
            dismissOnBackPress = !uiState.loading,
            dismissOnClickOutside = !uiState.loading,
            usePlatformDefaultWidth = false
        )
    ) {
        // usePlatformDefaultWidth is false above, so these fractions apply to the window: 94
        // percent of the width and 88 percent of the height. For example, a 360 dp wide window
        // gives about 338 dp. The border uses the same 24 dp radius as the shape so the outline
        // follows the rounded corners.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .fillMaxHeight(0.88f)
                .border(1.5.dp, colors.accent, RoundedCornerShape(24.dp)),
            shape = RoundedCornerShape(24.dp),
            color = colors.surface
        ) {
            // All state objects are passed by reference, so writes made inside the body update the
            // values remembered here and survive recomposition.
            authModalBody(
                viewModel,
                isNl,
                colors,
                uiStateHolder,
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

// Content of the customer auth modal: header, status cards and either the
// link-conflict panel or the login / register / forgot-password form.
@Composable
fun authModalBody(
    viewModel: CustomerAccountViewModel,
    isNl: Boolean,
    colors: GacExtendedColors,
    uiState: State<CustomerUiState>,
    mode: MutableState<AuthMode>,
    conflictPassword: MutableState<String>,
    activity: Activity?,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
) {
                    // Fills the surface with 20 dp padding. The header row has a fixed height. The
                    // content column below takes the remaining height through weight(1f) and
                    // scrolls on its own, so the header and close button stay visible.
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
                            // weight(1f) gives the title column all the width left after the 48 dp
                            // close button, so a long title wraps instead of pushing the button
                            // away.
                            Column(modifier = Modifier.weight(1f)) {
                                // A pending link conflict overrides the mode for the title. This
                                // matches the body, which shows the conflict card instead of the
                                // form in that case.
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
                                // Optional reason supplied by the view model. Null, empty or
                                // whitespace-only values skip both the spacer and the text. The
                                // non-null assertion below relies on this check.
                                if (!uiState.value.authPromptReason.isNullOrBlank()) {
                                    Spacer(modifier = Modifier.height(2.dp))
                                    Text(
                                        text = uiState.value.authPromptReason!!,
                                        color = colors.accentText,
                                        fontSize = 12.sp
                                    )
                                }
                            }
                            // 48 dp touch target around the 32 dp badge. The test tag lets UI
                            // tests find the button.
                            IconButton(
                                onClick = { dismissAuthSheet(viewModel) },
                                modifier = Modifier.size(48.dp).testTag("auth_close_button")
                            ) {
                                AuthCloseBadge(colors, isNl)
                            }
                        }

                        Spacer(modifier = Modifier.height(10.dp))

                        // Main content column
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .verticalScroll(rememberScrollState())
                        ) {
                            // Firebase Not Configured Warning
                            if (!viewModel.isFirebaseReady()) {
                                // Shown whenever isFirebaseReady returns false. It only adds this
                                // notice; the form and its buttons are still drawn below it.
                                Card(
                                    shape = RoundedCornerShape(12.dp),
                                    colors = CardDefaults.cardColors(
                                        containerColor = colors.surfaceSecondary
                                    ),
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    AuthUnavailableNotice(isNl, colors)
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
                                    // The error text is shown exactly as the view model provides
                                    // it. The error and status cards are independent, so both can
                                    // appear at once, with the error first.
                                    AuthErrorLine(colors, errorMsg)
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
                                    // The status card has no border, unlike the error card, and
                                    // uses the active-status colours.
                                    AuthStatusLine(colors, statusMsg)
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
                                    // Card returns Unit, so this let yields a non-null result
                                    // whenever a conflict exists. The run branch that holds the
                                    // whole form therefore executes only when linkConflict is
                                    // null.
                                    ConflictCardContent(isNl, conflict, colors, viewModel, conflictPassword, uiState, activity)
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
                                    // Only LOGIN and REGISTER get tabs. In FORGOT mode neither
                                    // pair matches mode.value, so both tabs render unselected on a
                                    // transparent background.
                                    val modes = listOf(
                                        AuthMode.LOGIN to (if (isNl) "Inloggen" else "Sign In"),
                                        AuthMode.REGISTER to (if (isNl) "Registreren" else "Register")
                                    )

                                    modes.forEach { (modeVal, label) ->
                                        val isSelected = mode.value == modeVal
                                        // Each tab click goes through authModeTabClicked, which
                                        // also clears the view model's messages. Text typed into
                                        // the fields stays in place across mode switches.
                                        Button(
                                            onClick = {
                                                authModeTabClicked(modeVal, viewModel, mode)
                                            },
                                            modifier = Modifier
                                                .weight(1f)
                                                .height(42.dp),
                                            shape = RoundedCornerShape(10.dp),
                                            colors = ButtonDefaults.buttonColors(
                                                containerColor = if (isSelected) colors.accent else Color.Transparent
                                            )
                                        ) {
                                            authModeTabLabel(isSelected, colors, label)
                                        }
                                    }
                                }

                            Spacer(modifier = Modifier.height(14.dp))

                            // Credential Input Form
                                // Register specific fields
                            if (mode.value == AuthMode.REGISTER) {
                                // Register-only row: first and last name split the width equally
                                // with an 8 dp gap. Only the first name field has a leading icon.
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    OutlinedTextField(
                                        value = firstName.value,
                                        onValueChange = { firstNameChanged(firstName, it) },
                                        modifier = Modifier
                                            .weight(1f)
                                            .testTag("auth_first_name_input"),
                                        label = { firstNameLabel(isNl) },
                                        leadingIcon = { firstNameIcon(colors) },
                                        singleLine = true,
                                        colors = gacTextFieldColors()
                                    )
                                    OutlinedTextField(
                                        value = lastName.value,
                                        onValueChange = { lastNameChanged(lastName, it) },
                                        modifier = Modifier
                                            .weight(1f)
                                            .testTag("auth_last_name_input"),
                                        label = { lastNameLabel(isNl) },
                                        singleLine = true,
                                        colors = gacTextFieldColors()
                                    )
                                }
                                Spacer(modifier = Modifier.height(10.dp))
                                // The phone keyboard is only an input hint. The value stays a free
                                // string, and the only check before submit is that it is not
                                // blank.
                                OutlinedTextField(
                                    value = phone.value,
                                    onValueChange = { phoneChanged(phone, it) },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .testTag("auth_phone_input"),
                                    label = { phoneLabel(isNl) },
                                    leadingIcon = { phoneIcon(colors) },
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
                                onValueChange = { emailChanged(email, it) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("auth_email_input"),
                                label = { emailLabel(isNl) },
                                leadingIcon = { emailIcon(colors) },
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Email
                                ),
                                singleLine = true,
                                colors = gacTextFieldColors()
                            )

                            // The password field is dropped in FORGOT mode, but password keeps its
                            // value, so going back to LOGIN shows what was typed before.
                            if (mode.value != AuthMode.FORGOT) {
                                Spacer(modifier = Modifier.height(10.dp))
                                OutlinedTextField(
                                    value = password.value,
                                    onValueChange = { passwordChanged(password, it) },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .testTag("auth_password_input"),
                                    label = { passwordLabel(isNl) },
                                    leadingIcon = { passwordIcon(colors) },
                                    visualTransformation = PasswordVisualTransformation(),
                                    singleLine = true,
                                    colors = gacTextFieldColors()
                                )
                            }

                            // The forgot link goes through authModeTabClicked, so switching to
                            // FORGOT also calls clearMessages. In the other modes a 12 dp spacer
                            // keeps the gap above the submit button.
                            if (mode.value == AuthMode.LOGIN) {
                                TextButton(
                                    onClick = { authModeTabClicked(AuthMode.FORGOT, viewModel, mode) },
                                    modifier = Modifier
                                        .align(Alignment.End)
                                        .testTag("auth_forgot_button")
                                ) {
                                    forgotContent(isNl, colors)
                                }
                            } else {
                                Spacer(modifier = Modifier.height(12.dp))
                            }

                            // In every mode the email must be non-blank and no request may be
                            // loading. Example: in LOGIN with any non-blank email and the password
                            // 12345, the length is 5, so the button stays disabled, and one more
                            // character enables it. REGISTER also needs non-blank first name, last
                            // name and phone. FORGOT needs nothing beyond the email.
                            val isEnabled = !uiState.value.loading && email.value.isNotBlank() && when (mode.value) {
                                    AuthMode.LOGIN -> password.value.length >= 6
                                    AuthMode.REGISTER -> firstName.value.isNotBlank() &&
                                                         lastName.value.isNotBlank() &&
                                                         phone.value.isNotBlank() &&
                                                         password.value.length >= 6
                                    AuthMode.FORGOT -> true
                                }

                            // submitClick reads the MutableState values when the button is tapped,
                            // so the request uses the latest text rather than the values from this
                            // composition.
                            Button(
                                onClick = { submitClick(viewModel, mode, email, password, firstName, lastName, phone) },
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
                                // Receives the holder and mode state, so it chooses between the
                                // spinner and the label from the current values.
                                submitContent(colors, isNl, uiState, mode)
                            }

                            // FORGOT replaces the social section with a back link. That link sets
                            // LOGIN through setMode alone, so unlike the tabs it does not call
                            // clearMessages.
                            if (mode.value == AuthMode.FORGOT) {
                                TextButton(
                                    onClick = { setMode(mode, AuthMode.LOGIN) },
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
                                    // Two weighted dividers share the width left by the text,
                                    // which centres the label between them.
                                    HorizontalDivider(modifier = Modifier.weight(1f), color = colors.divider)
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
                                    // Both social buttons need an Activity to start the provider
                                    // flow. When findActivity returned null they stay disabled,
                                    // and googleClick and facebookClick check for null again.
                                    OutlinedButton(
                                        onClick = { googleClick(activity, viewModel) },
                                        modifier = Modifier
                                            .weight(1f)
                                            .height(48.dp)
                                            .testTag("auth_google_button"),
                                        enabled = !uiState.value.loading && activity != null,
                                        shape = RoundedCornerShape(12.dp),
                                        border = BorderStroke(1.dp, colors.border)
                                    ) {
                                        googleButtonLabel(colors)
                                    }
                                    OutlinedButton(
                                        onClick = { facebookClick(activity, viewModel) },
                                        modifier = Modifier
                                            .weight(1f)
                                            .height(48.dp)
                                            .testTag("auth_facebook_button"),
                                        enabled = !uiState.value.loading && activity != null,
                                        shape = RoundedCornerShape(12.dp),
                                        border = BorderStroke(1.dp, colors.border)
                                    ) {
                                        facebookButtonLabel(colors)
                                    }
                                }
                            }
                            }
                        }
                    }
}

/**
 * Forwards to the view model. Used by the close button in the header.
 */
private fun dismissAuthSheet(viewModel: CustomerAccountViewModel) = viewModel.dismissAuthSheet()

// ─── Auth Sheet Sub-Composables ───────────────────────────────

@Composable
private fun AuthCloseBadge(colors: GacExtendedColors, isNl: Boolean) {
    // 32 dp circle drawn inside the 48 dp IconButton. The contentDescription gives screen readers
    // a label in the chosen language.
    Box(
        modifier = Modifier
            .size(32.dp)
            .background(colors.surfaceSecondary, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            Icons.Default.Close,
            contentDescription = if (isNl) "Sluiten" else "Close",
            modifier = Modifier.size(18.dp),
            tint = colors.textPrimary
        )
    }
}

/**
 * Declared on ColumnScope, so it can only be called from column content such as the Card body. The
 * padding keeps the text 12 dp from the card edges.
 */
@Composable
private fun ColumnScope.AuthUnavailableNotice(
    isNl: Boolean,
    colors: GacExtendedColors

) {
    Text(
        text = if (isNl)
            "Inloggen is tijdelijk niet beschikbaar. Probeer het later opnieuw."
        else
            "Sign-in is temporarily unavailable. Please try again later.",
        fontSize = 12.sp,
        color = colors.textBody,
        modifier = Modifier.padding(12.dp)
    )
}

/**
 * Shows the view model's error text without translation, in the on-error-container colour for
 * contrast with the error card.
 */
@Composable
private fun ColumnScope.AuthErrorLine(colors: GacExtendedColors, errorMsg: String) {
    Text(
        text = errorMsg,
        fontSize = 13.sp,
        color = colors.onErrorContainer,
        modifier = Modifier.padding(12.dp)
    )
}

/**
 * Shows the status text as given, semi-bold, in the active-status text colour that matches the
 * card's container.
 */
@Composable
private fun ColumnScope.AuthStatusLine(
    colors: GacExtendedColors,
    status: String
) {
    Text(
        text = status,
        fontSize = 13.sp,
        color = colors.statusActiveText,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(12.dp)
    )
}

// Content of the card that tells the customer an account already exists for the e-mail,
// with the password field, the two sign-in options and the text action.
@Composable
fun ConflictCardContent(
    isNl: Boolean,
    conflict: AccountLinkConflict,
    colors: GacExtendedColors,
    viewModel: CustomerAccountViewModel,
    conflictPassword: MutableState<String>,
    uiState: State<CustomerUiState>,
    activity: Activity?
) {
    // Built top to bottom: title row, an explanation naming the conflicting email, an optional
    // password section, the two provider buttons and the cancel link.
    Column(modifier = Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Default.Link,
                contentDescription = null,
                tint = colors.accentText
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = if (isNl) "Bestaand account gevonden" else "Account Already Exists",
                color = colors.textPrimary,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        // The email from the conflict object is inserted into both language variants of the
        // message.
        Text(
            text = if (isNl) {
                "Het adres ${conflict.email} is al geregistreerd. Log in met je bestaande methode om accounts samen te voegen."
            } else {
                "${conflict.email} already exists. Sign in with your original method below to link both providers automatically."
            },
            color = colors.textBody,
            fontSize = 13.sp
        )
        Spacer(modifier = Modifier.height(12.dp))

        // The password field is shown when the existing methods are unknown or include a password.
        if (conflict.existingMethods.isEmpty() || conflict.existingMethods.contains("password")) {
            // When existingMethods has entries but none equals "password", this field and its
            // button are skipped and only the provider buttons remain. An empty list shows
            // everything.
            OutlinedTextField(
                value = getConflictPassword(conflictPassword),
                onValueChange = { conflictPasswordChanged(conflictPassword, it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("auth_conflict_password_input"),
                label = { existingPasswordLabel(isNl) },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                colors = gacTextFieldColors()
            )
            Spacer(modifier = Modifier.height(10.dp))
            // Disabled while loading so a request is not sent twice, and while the password is
            // empty so resolveConflictWithEmailClicked is never called from here with an empty value.
            Button(
                onClick = { resolveConflictWithEmailClicked(viewModel, conflictPassword) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = !currentUiState(uiState).loading && getConflictPassword(conflictPassword).isNotEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = colors.ctaPrimary)
            ) {
                signInAndLinkButtonLabel(isNl, colors)
            }
            Spacer(modifier = Modifier.height(8.dp))
        }

        // The provider buttons are always shown, whatever existingMethods contains. They need a
        // non-null activity and no running request.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            OutlinedButton(
                onClick = { resolveConflictWithGoogleClicked(activity, viewModel) },
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
                enabled = !currentUiState(uiState).loading && activity != null,
                border = BorderStroke(1.dp, colors.border)
            ) {
                googleButtonLabel(colors)
            }
            OutlinedButton(
                onClick = { resolveConflictWithFacebookClicked(activity, viewModel) },
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
                enabled = !currentUiState(uiState).loading && activity != null,
                border = BorderStroke(1.dp, colors.border)
            ) {
                facebookButtonLabel(colors)
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        // Cancel calls clearLinkConflict on the view model. Once linkConflict becomes null, the
        // body draws the normal form again. conflictPassword is left as typed.
        TextButton(
            onClick = { clearLinkConflictClicked(viewModel) },
            modifier = Modifier.align(Alignment.End)
        ) {
            cancelButtonLabel(isNl, colors)
        }
    }
}

// Click handlers and texts of the customer sign-in modal: conflict password, conflict
// resolution buttons, mode switching and the labelled form fields.

internal fun conflictPasswordChanged(conflictPasswordState: MutableState<String>, s: String) {
    // Writes through setConflictPassword. The field reads the value back through
    // getConflictPassword on the next composition.
    setConflictPassword(conflictPasswordState, s)
}

@Composable
private fun existingPasswordLabel(isNl: Boolean) {
    Text(if (isNl) "Bestaand wachtwoord" else "Existing Password")
}

internal fun resolveConflictWithEmailClicked(
    viewModel: CustomerAccountViewModel,
    conflictPasswordState: MutableState<String>
) {
    // Reads the conflict password at click time. The only button that calls this is enabled just
    // when that value is non-empty.
    viewModel.resolveConflictWithEmail(getConflictPassword(conflictPasswordState))
}

/**
 * Declared on RowScope because a Button's content lambda is a RowScope. The label colour matches
 * the ctaPrimary container it sits on.
 */
@Composable
private fun RowScope.signInAndLinkButtonLabel(isNl: Boolean, colors: GacExtendedColors) {
    Text(if (isNl) "Verifiëren & Koppelen" else "Sign In & Link Account", color = colors.onCtaPrimary)
}

/**
 * The null check repeats the button's enabled condition, so a click without an activity does
 * nothing.
 */
internal fun resolveConflictWithGoogleClicked(activity: Activity?, viewModel: CustomerAccountViewModel) {
    if (activity != null) viewModel.resolveConflictWithGoogle(activity)
}

/**
 * Shared by the Google buttons of the form and of the conflict card.
 */
@Composable
private fun RowScope.googleButtonLabel(colors: GacExtendedColors) {
    Text("Google", color = colors.textPrimary)
}

internal fun resolveConflictWithFacebookClicked(activity: Activity?, viewModel: CustomerAccountViewModel) {
    if (activity != null) viewModel.resolveConflictWithFacebook(activity)
}

/**
 * Shared by the Facebook buttons of the form and of the conflict card.
 */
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

/**
 * Used by both tabs and by the forgot link. It sets the mode first and then calls clearMessages on
 * the view model.
 */
internal fun authModeTabClicked(
    target: AuthMode,
    viewModel: CustomerAccountViewModel,
    modeState: MutableState<AuthMode>
) {
    setMode(modeState, target)
    viewModel.clearMessages()
}

@Composable
private fun RowScope.authModeTabLabel(
    selected: Boolean,
    colors: GacExtendedColors,
    label: String
) {
    // A selected tab sits on the accent background, so it uses onCtaPrimary and bold text.
    // Unselected tabs use the body colour on a transparent background.
    val color = if (selected) colors.onCtaPrimary else colors.textBody
    val fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
    Text(label, color = color, fontSize = 13.sp, fontWeight = fontWeight)
}

/**
 * The change handlers store the text exactly as typed, with no trimming. Blank and length checks
 * happen only in isEnabled.
 */
internal fun firstNameChanged(firstNameState: MutableState<String>, s: String) {
    setFirstName(firstNameState, s)
}

@Composable
private fun firstNameLabel(isNl: Boolean) {
    // The asterisk marks fields that isEnabled requires. Both names are required in REGISTER mode.
    Text(if (isNl) "Voornaam *" else "First name *")
}

@Composable
private fun firstNameIcon(colors: GacExtendedColors) {
    Icon(imageVector = Icons.Default.Person, contentDescription = null, tint = colors.accentText)
}

internal fun lastNameChanged(lastNameState: MutableState<String>, s: String) {
    setLastName(lastNameState, s)
}

@Composable
private fun lastNameLabel(isNl: Boolean) {
    Text(if (isNl) "Achternaam *" else "Last name *")
}

internal fun phoneChanged(phoneState: MutableState<String>, s: String) {
    setPhone(phoneState, s)
}

@Composable
private fun phoneLabel(isNl: Boolean) {
    // Phone is required only in REGISTER, the only mode in which this field is drawn.
    Text(if (isNl) "Telefoonnummer *" else "Phone number *")
}

@Composable
private fun phoneIcon(colors: GacExtendedColors) {
    Icon(imageVector = Icons.Default.Phone, contentDescription = null, tint = colors.accentText)
}

internal fun emailChanged(emailState: MutableState<String>, s: String) {
    setEmail(emailState, s)
}

@Composable
private fun emailLabel(isNl: Boolean) {
    Text(if (isNl) "E-mailadres *" else "Email address *")
}

// Form fields, buttons and mode switcher of the customer sign-in, registration and password
// reset modal, plus the shared text field colour set.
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
    if (mode == AuthMode.LOGIN) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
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
    Button(
        onClick = {
            when (mode) {
                AuthMode.LOGIN -> viewModel.loginWithEmail(email, password)
                AuthMode.REGISTER -> viewModel.registerWithEmail(firstName, lastName, phone, email, password)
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
    if (mode == AuthMode.FORGOT) return

    Column {

        Row(verticalAlignment = Alignment.CenterVertically) {

            HorizontalDivider(
                modifier = Modifier.weight(1f)
            )

            Text(if (isNl) " OF " else " OR ")

            HorizontalDivider(
                modifier = Modifier.weight(1f)
            )
        }

        Row {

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
 * Reads GacTheme.colors, so it must be called from a composable. Every text field in this file
 * uses it, so focus, cursor and label colours match across the form and the conflict card.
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

/**
 * Unwraps the State holder, so callers read the latest value at the point of use rather than a
 * value captured earlier.
 */
private fun currentUiState(uiState: State<CustomerUiState>): CustomerUiState = uiState.value

/**
 * Writes to the state remembered in CustomerAuthModal. The next recomposition redraws the title,
 * tabs and fields for the new mode.
 */
private fun setMode(modeState: MutableState<AuthMode>, mode: AuthMode) {
    modeState.value = mode
}

/**
 * Plain setters for the form's MutableState objects. The matching changed handlers above call
 * them.
 */
private fun setFirstName(firstNameState: MutableState<String>, s: String) {
    firstNameState.value = s
}

private fun setLastName(lastNameState: MutableState<String>, s: String) {
    lastNameState.value = s
}

private fun setPhone(phoneState: MutableState<String>, s: String) {
    phoneState.value = s
}

private fun setEmail(emailState: MutableState<String>, s: String) {
    emailState.value = s
}

/**
 * Used both to fill the conflict password field and to decide whether its submit button is
 * enabled.
 */
private fun getConflictPassword(conflictPasswordState: MutableState<String>): String = conflictPasswordState.value

private fun setConflictPassword(conflictPasswordState: MutableState<String>, s: String) {
    conflictPasswordState.value = s
}

private fun passwordChanged(passwordState: MutableState<String>, s: String) {
    passwordState.value = s
}

@Composable
private fun emailIcon(colors: GacExtendedColors) {
    Icon(imageVector = Icons.Default.Email, contentDescription = null, tint = colors.accentText)
}

@Composable
private fun passwordLabel(isNl: Boolean) {
    Text(if (isNl) "Wachtwoord *" else "Password *")
}

@Composable
private fun passwordIcon(colors: GacExtendedColors) {
    Icon(imageVector = Icons.Default.Lock, contentDescription = null, tint = colors.accentText)
}

@Composable
private fun forgotContent(isNl: Boolean, colors: GacExtendedColors) {
    Text(if (isNl) "Wachtwoord vergeten?" else "Forgot password?", color = colors.accentText, fontSize = 12.sp)
}

// The mode picks the view model call; only registration sends the name and phone.
private fun submitClick(
    viewModel: CustomerAccountViewModel,
    mode: MutableState<AuthMode>,
    email: MutableState<String>,
    password: MutableState<String>,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    phone: MutableState<String>
) {
    // Each mode reads only the fields it needs. For example, in FORGOT a filled-in password is
    // ignored and only the email goes to sendPasswordReset.
    when (mode.value) {
        AuthMode.LOGIN -> viewModel.loginWithEmail(email.value, password.value)
        AuthMode.REGISTER -> viewModel.registerWithEmail(firstName.value, lastName.value, phone.value, email.value, password.value)
        AuthMode.FORGOT -> viewModel.sendPasswordReset(email.value)
    }
}

// A spinner replaces the label while a request is running.
@Composable
private fun RowScope.submitContent(
    colors: GacExtendedColors,
    isNl: Boolean,
    uiState: State<CustomerUiState>,
    mode: MutableState<AuthMode>
) {
    // The submit button is already disabled while loading, so the spinner appears on the
    // ctaDisabled background. It keeps the onCtaPrimary colour set here.
    if (uiState.value.loading) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = colors.onCtaPrimary, strokeWidth = 2.dp)
    } else {
        Text(
            when (mode.value) {
                AuthMode.LOGIN -> if (isNl) "Inloggen" else "Sign In"
                AuthMode.REGISTER -> if (isNl) "Account Aanmaken" else "Create Account"
                AuthMode.FORGOT -> if (isNl) "Stuur Herstelmail" else "Send Reset Email"
            },
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun backToLoginContent(isNl: Boolean, colors: GacExtendedColors) {
    Text(if (isNl) "Terug naar inloggen" else "Back to sign in", color = colors.textBody)
}

/**
 * Same null guard as the conflict handlers. The button is also disabled while no activity was
 * found.
 */
private fun googleClick(activity: Activity?, viewModel: CustomerAccountViewModel) {
    if (activity != null) viewModel.signInWithGoogle(activity)
}

private fun facebookClick(activity: Activity?, viewModel: CustomerAccountViewModel) {
    if (activity != null) viewModel.signInWithFacebook(activity)
}
