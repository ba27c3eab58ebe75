package com.example.ui.viewmodel

import com.example.data.FirestoreDiagnosticException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Shows a Firestore diagnostic error only while signed in and no auth error is displayed yet.
internal class AuthErrorCollector(
    private val viewModel: CustomerAccountViewModel
) : FlowCollector<FirestoreDiagnosticException?> {
    override suspend fun emit(value: FirestoreDiagnosticException?) {
        // Null values and signed-out states are ignored. An error already on screen is kept, so
        // only the first diagnostic is mapped and shown.
        if (value != null && viewModel.currentUser.value != null) {
            viewModel._uiState.update { state ->
                state.copy(
                    authError = if (state.authError == null) {
                        viewModel.authRepo.mapAuthError(value, viewModel.isNl())
                    } else {
                        state.authError
                    }
                )
            }
        }
    }
}
