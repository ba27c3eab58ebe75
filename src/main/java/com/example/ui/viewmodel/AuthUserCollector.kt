package com.example.ui.viewmodel

import com.google.firebase.auth.FirebaseUser
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class AuthUserCollector(
    private val viewModel: CustomerAccountViewModel
) : FlowCollector<FirebaseUser?> {
    override suspend fun emit(value: FirebaseUser?) {
        // Runs for every emission, including null on sign-out, so listeners follow the current
        // user before the early return.
        viewModel.firestoreRepo.startUserListeners(value)
        if (value == null) return
        // Pending sign-up details are consumed once for the new profile.
        val fName = viewModel.pendingFirstName
        val lName = viewModel.pendingLastName
        val phone = viewModel.pendingPhone
        // Cleared before the profile call, so the details are never reused, even if that call
        // throws.
        viewModel.pendingFirstName = null
        viewModel.pendingLastName = null
        viewModel.pendingPhone = null
        try {
            viewModel.firestoreRepo.ensureCustomerProfile(value, fName, lName, phone, if (viewModel.isNl()) "nl" else "en")
        } catch (ce: CancellationException) {
            // Rethrown so cancellation ends the collector instead of showing as an auth error.
            throw ce
        } catch (t: Throwable) {
            viewModel._uiState.update { it.copy(authError = viewModel.authRepo.mapAuthError(t, viewModel.isNl())) }
        }
        // Runs even when profile creation failed.
        viewModel.handleAuthSuccessTransition()
    }
}
