// Stands in for Firebase Authentication's user, credentials and providers (com.google.firebase:firebase-auth,
// not served here): a FirebaseUser is a view of one account of the in-memory FirebaseAuth.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task

interface UserInfo {
    val providerId: String
    val email: String?
}

class FirebaseUser internal constructor(private val auth: FirebaseAuth, private val account: Account) : UserInfo {
    val uid: String get() = account.uid
    override val providerId: String get() = "firebase"
    override val email: String? get() = account.email
    val displayName: String? get() = account.displayName
    val phoneNumber: String? get() = null
    /**
     * Always null, even after a Google or Facebook sign-in, where the service fills the photo from
     * the provider's profile.
     */
    val photoUrl: Uri? get() = null
    val isEmailVerified: Boolean get() = account.emailVerified
    val tenantId: String? get() = null

    /** The user record itself ("firebase"), then one entry per linked provider. */
    val providerData: List<UserInfo>
        get() = listOf<UserInfo>(this) + account.providers.map { (provider, _) ->
            object : UserInfo {
                override val providerId = provider
                override val email = account.email
            }
        }

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> = auth.attemptVoid {
        live()
        // Sets the name even when the builder never set one, so a request without a name clears
        // it; the service changes only the fields the request set.
        account.displayName = request.displayName
    }

    fun sendEmailVerification(): Task<Void> = auth.attemptVoid {
        live()
        account.email?.let { auth.recordMail("VERIFY_EMAIL", it) }
    }

    fun reload(): Task<Void> = auth.attemptVoid { live() }

    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> = auth.attempt {
        live()
        if (credential.provider in account.providers) {
            throw FirebaseAuthException("ERROR_PROVIDER_ALREADY_LINKED", "User has already been linked to the given provider.")
        }
        if (credential.provider == "password") {
            FirebaseAuth.checkPassword(credential.secret.orEmpty())
            account.password = credential.secret
            account.providers["password"] = credential.token
        } else {
            val (providerUid, _) = credential.providerUser()
            if (auth.accounts.values.any { it.providers[credential.provider] == providerUid }) {
                throw FirebaseAuthUserCollisionException(
                    "ERROR_CREDENTIAL_ALREADY_IN_USE", "This credential is already associated with a different user account.",
                    account.email, credential,
                )
            }
            account.providers[credential.provider] = providerUid
        }
        AuthResult(this)
    }

    fun unlink(provider: String): Task<AuthResult> = auth.attempt {
        live()
        account.providers.remove(provider)
            ?: throw FirebaseAuthException("ERROR_NO_SUCH_PROVIDER", "User was not linked to an account with the given provider.")
        if (provider == "password") account.password = null
        AuthResult(this)
    }

    fun reauthenticate(credential: AuthCredential): Task<Void> = auth.attemptVoid {
        live()
        val mismatch = FirebaseAuthInvalidUserException(
            "ERROR_USER_MISMATCH", "The supplied credentials do not correspond to the previously signed in user.",
        )
        if (credential.provider == "password") {
            if (!credential.token.equals(account.email, ignoreCase = true)) throw mismatch
            if (account.password != credential.secret) {
                throw FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.")
            }
        } else if (account.providers[credential.provider] != credential.providerUser().first) {
            throw mismatch
        }
        account.authAt = System.currentTimeMillis()
    }

    fun updatePassword(password: String): Task<Void> = auth.attemptVoid {
        recentLogin()
        FirebaseAuth.checkPassword(password)
        account.password = password
    }

    fun delete(): Task<Void> = auth.attemptVoid {
        recentLogin()
        auth.dropUser(account)
    }

    /** The account's ID token; a new one when none was issued yet or [forceRefresh]. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = auth.attempt {
        live()
        // A token is kept until a forced refresh, with no expiry; the service's ID tokens last an
        // hour, and getIdToken(false) gets a new one when the old one has expired.
        if (forceRefresh || account.idToken == null) account.idToken = auth.issueIdToken(account)
        GetTokenResult(account.idToken)
    }

    private fun live() {
        if (auth.accounts[account.uid] !== account) {
            throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
        }
    }

    /** Sensitive changes need a sign-in or reauthentication within the last five minutes. */
    private fun recentLogin() {
        live()
        if (System.currentTimeMillis() - account.authAt > 5 * 60_000L) {
            throw FirebaseAuthRecentLoginRequiredException("ERROR_REQUIRES_RECENT_LOGIN", "This operation is sensitive and requires recent authentication.")
        }
    }
}

class UserProfileChangeRequest private constructor(internal val displayName: String?) {
    class Builder {
        private var displayName: String? = null

        fun setDisplayName(displayName: String?) = apply { this.displayName = displayName }

        fun build() = UserProfileChangeRequest(displayName)
    }
}

/** A credential of one provider: for "password" the e-mail and password, else the provider's token. */
class AuthCredential internal constructor(val provider: String, internal val token: String, internal val secret: String?) {
    /** The provider's user id and e-mail: from the token's JWT claims `sub` and `email`, else the token itself. */
    internal fun providerUser(): Pair<String, String?> = (claim("sub") ?: token) to claim("email")

    internal fun claim(name: String): String? = runCatching {
        val payload = android.util.Base64.decode(token.split('.')[1], FirebaseAuth.BASE64_FLAGS)
        org.json.JSONObject(String(payload)).optString(name).takeIf { it.isNotEmpty() }
    }.getOrNull()
}

object EmailAuthProvider {
    @JvmStatic
    fun getCredential(email: String, password: String) = AuthCredential("password", email, password)
}

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?) = AuthCredential("google.com", idToken ?: accessToken.orEmpty(), accessToken)
}

object FacebookAuthProvider {
    @JvmStatic
    fun getCredential(accessToken: String) = AuthCredential("facebook.com", accessToken, null)
}
