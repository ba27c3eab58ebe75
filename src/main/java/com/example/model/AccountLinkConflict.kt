package com.example.model

import com.google.firebase.auth.AuthCredential

/**
 * A pending sign-in attempt that failed because an account already exists for the same
 * email under a different provider.
 */
data class AccountLinkConflict(
    val email: String,
    /** Credential for the provider the user attempted. */
    val pendingCredential: AuthCredential,
    /** Human-readable provider the user attempted, e.g. "Google". */
    val attemptedProvider: String,
    /** Provider labels already linked to [email]. */
    val existingMethods: List<String> = emptyList()
)
