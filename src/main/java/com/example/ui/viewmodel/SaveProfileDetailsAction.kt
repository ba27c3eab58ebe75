package com.example.ui.viewmodel

import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.flow.update

internal class SaveProfileDetailsAction(
    private val firstName: String,
    private val lastName: String,
    private val viewModel: CustomerAccountViewModel,
    private val user: FirebaseUser,
    private val phone: String
) {
    suspend operator fun invoke() {
        // For example, " Ann " and "" give "Ann". When both names are blank, the display name is
        // left unchanged.
        val fullName = listOf(firstName.trim(), lastName.trim()).filter { it.isNotEmpty() }.joinToString(" ")
        if (fullName.isNotEmpty()) {
            viewModel.authRepo.updateDisplayName(fullName)
        }
        // Firestore receives the untrimmed names.
        viewModel.firestoreRepo.updateProfileDetails(user, firstName, lastName, phone, if (viewModel.isNl()) "nl" else "en")
        viewModel._uiState.update { it.copy(message = if (viewModel.isNl()) "Profiel opgeslagen." else "Profile saved.") }
    }
}
