/*
 * Wraps a Firebase OAuth result as either a signed-in user or an account-link conflict.
 */
package com.example.data

import com.example.model.AccountLinkConflict
import com.google.firebase.auth.FirebaseUser

sealed class OAuthOutcome {
    data class SignedIn(val user: FirebaseUser) : OAuthOutcome()
    data class LinkConflict(val conflict: AccountLinkConflict) : OAuthOutcome()
}
