package com.example.ui.screens

import android.app.Activity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.AccountLinkConflict
import com.example.ui.theme.GacExtendedColors
import com.example.ui.viewmodel.CustomerAccountViewModel

// Content of the card that tells the customer an account already exists for the e-mail,
// with the password field, the two sign-in options and the text action.
@Composable
fun ConflictCardContent(
    isNl: Boolean,
    conflict: AccountLinkConflict,
    colors: GacExtendedColors,
    viewModel: CustomerAccountViewModel,
    conflictPassword: MutableState<String>,
    uiState: State<*>,
    activity: Activity?
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is decorative; the title next to it carries the meaning, so it has no
            // content description.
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
            // The test tag lets UI tests find this field; the value is masked on screen but kept
            // unmasked in conflictPassword.
            OutlinedTextField(
                value = readConflictPassword(conflictPassword),
                onValueChange = { conflictPasswordEdited(conflictPassword, it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("auth_conflict_password_input"),
                label = { conflictPasswordLabel(isNl) },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                colors = gacTextFieldColors()
            )
            Spacer(modifier = Modifier.height(10.dp))
            // Disabled while loading so a request is not sent twice, and while the password is
            // empty so submitLinkPassword is never called from here with an empty value.
            Button(
                onClick = { submitLinkPassword(viewModel, conflictPassword) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = !currentUiState(uiState).loading && readConflictPassword(conflictPassword).isNotEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = colors.ctaPrimary)
            ) {
                passwordSubmitLabel(isNl, colors)
            }
            // This spacer is inside the condition so the gap above the option row exists only when
            // the password block is shown.
            Spacer(modifier = Modifier.height(8.dp))
        }

        // weight(1f) on each button splits the row width equally between the two options, with 8
        // dp between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Both option buttons stay disabled when activity is null, because their click
            // handlers receive the activity, and while a request is loading.
            OutlinedButton(
                onClick = { linkOptionOneClick(activity, viewModel) },
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
                enabled = !currentUiState(uiState).loading && activity != null,
                border = BorderStroke(1.dp, colors.border)
            ) {
                linkOptionOneLabel(colors)
            }
            OutlinedButton(
                onClick = { linkOptionTwoClick(activity, viewModel) },
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
                enabled = !currentUiState(uiState).loading && activity != null,
                border = BorderStroke(1.dp, colors.border)
            ) {
                linkOptionTwoLabel(colors)
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        // Unlike the other buttons, this one sets no enabled condition, so it stays clickable
        // while loading.
        TextButton(
            onClick = { textButtonClick(viewModel) },
            modifier = Modifier.align(Alignment.End)
        ) {
            textButtonLabel(isNl, colors)
        }
    }
}
