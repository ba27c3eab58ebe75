/*
 * Wraps Firebase Authentication for customer sign-in with email and password, Google through
 * Credential Manager, and Facebook, and turns failures into Dutch or English messages. Every
 * public operation gets `FirebaseAuth` through `requireAuth` or `getAuth`, and those first try to
 * initialise Firebase when no app exists. The signed-in user is published through `currentUser`;
 * both the auth-state listener and each operation write to it. Google and Facebook sign-in both go
 * through `signInOrCaptureCollision`, which returns either a signed-in user or a link conflict for
 * the caller to resolve with `linkPendingCredential`.
 */
package com.example.data

import android.app.Activity
import android.content.Context
import android.util.Log

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException

import com.example.diagnostics.AuthPushDiagnostics
import com.example.model.AccountLinkConflict
import com.example.model.StoreCheckoutConfig
import com.example.notifications.GacNotificationManager
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest

import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await

class CustomerAuthRepository(
    private val context: Context,
) {
    /**
     * Written by the auth-state listener and also written directly after each operation, so
     * collectors see the new user without waiting for the listener callback.
     */
    private val _currentUser = MutableStateFlow<FirebaseUser?>(null)
    val currentUser: StateFlow<FirebaseUser?> = _currentUser.asStateFlow()

    /**
     * Mirrors Firebase's own view of the current user, including sign-outs and token changes made
     * outside this class.
     */
    private val authStateListener = FirebaseAuth.AuthStateListener { auth ->
        _currentUser.value = auth.currentUser
    }

    /**
     * The listener is attached only if Firebase is ready at construction time; later calls to
     * `getAuth` do not attach it.
     */
    init {
        getAuth()?.let { auth ->
            _currentUser.value = auth.currentUser
            auth.addAuthStateListener(authStateListener)
        }
    }

    /**
     * If no Firebase app exists, one initialisation attempt is made with the application context
     * and any exception is swallowed. Readiness is then taken from a fresh app count, so a failed
     * attempt returns false instead of throwing. This runs on every `getAuth` call.
     */
    fun isFirebaseReady(): Boolean {
        if (FirebaseApp.getApps(context).isEmpty()) {
            runCatching { FirebaseApp.initializeApp(context.applicationContext) }
        }
        return FirebaseApp.getApps(context).isNotEmpty()
    }

    private fun getAuth(): FirebaseAuth? {
        return if (isFirebaseReady()) FirebaseAuth.getInstance() else null
    }

    /**
     * Detaches the listener added in `init`; call it when the owner of this repository is torn
     * down.
     */
    fun release() {
        getAuth()?.removeAuthStateListener(authStateListener)
    }

    /**
     * Branch order matters: `FirebaseAuthWeakPasswordException` is a subclass of
     * `FirebaseAuthInvalidCredentialsException`, and every specific Firebase exception is a
     * subclass of `FirebaseAuthException`, so each must come before its parent branch. Google
     * errors use the classifier's text when it returns one and a generic message otherwise.
     */
    fun mapAuthError(throwable: Throwable, isNl: Boolean): String {
        return when (throwable) {
            is OrdersClosedException -> throwable.message?.takeIf { it.isNotBlank() }
                ?: if (isNl) StoreCheckoutConfig.DEFAULT_CLOSED_ORDERS_MESSAGE_NL
                else StoreCheckoutConfig.DEFAULT_CLOSED_ORDERS_MESSAGE_EN
            is FirestoreDiagnosticException -> FirestoreDiagnostics.formatUserFacingError(throwable, isNl)
            is FirebaseAuthWeakPasswordException ->
                if (isNl) "Kies een sterker wachtwoord (minimaal 6 tekens)." else "Please choose a stronger password (at least 6 characters)."
            is FirebaseAuthInvalidCredentialsException ->
                if (isNl) "E-mailadres of wachtwoord is onjuist." else "Incorrect email address or password."
            is FirebaseAuthInvalidUserException ->
                if (isNl) "Geen account gevonden met dit e-mailadres." else "No account found with this email address."
            is FirebaseAuthUserCollisionException ->
                if (isNl) "Dit e-mailadres is al gekoppeld aan een andere inlogmethode." else "This email is already registered with another sign-in method."
            is FirebaseAuthRecentLoginRequiredException ->
                if (isNl) "Log opnieuw in voordat je deze gevoelige wijziging uitvoert."
                else "For security, please verify your credentials before completing this action."
            is GetCredentialException, is GoogleIdTokenParsingException, is GoogleSignInFailedException ->
                GoogleSignInErrorClassifier.mapGoogleCredentialError(throwable, isNl)
                    ?: if (isNl) "Google-aanmelding mislukt." else "Google sign-in failed."
            is FacebookNotConfiguredException ->
                if (isNl) {
                    "Facebook-aanmelding vereist FACEBOOK_APP_ID en FACEBOOK_CLIENT_TOKEN in deze Android APK-build (GitHub Secrets / .env)."
                } else {
                    // Only the English branch prefers the exception's own message; the Dutch
                    // branch always returns the fixed text.
                    throwable.localizedMessage
                        ?: "Facebook Login requires FACEBOOK_APP_ID and FACEBOOK_CLIENT_TOKEN bundled in this Android APK build."
                }
            is FacebookLoginCancelledException ->
                if (isNl) "Facebook-aanmelding geannuleerd." else "Facebook sign-in cancelled."
            is FacebookLoginFailedException ->
                throwable.localizedMessage
                    ?: if (isNl) "Facebook-aanmelding mislukt." else "Facebook sign-in failed."
            is FirebaseAuthException -> when (throwable.errorCode) {
                "ERROR_OPERATION_NOT_ALLOWED" -> if (isNl) {
                    "Deze inlogmethode is uitgeschakeld in Firebase Console (Authentication -> Sign-in method). [${throwable.errorCode}]"
                } else {
                    "This sign-in provider is disabled in Firebase Console (Authentication -> Sign-in method). [${throwable.errorCode}]"
                }
                "ERROR_WEB_CONTEXT_ALREADY_PRESENTED" ->
                    if (isNl) "Er is al een aanmeldvenster geopend. Rond dat eerst af."
                    else "A sign-in window is already open. Please finish it first."
                "ERROR_WEB_CONTEXT_CANCELED" ->
                    if (isNl) "Aanmelden via browser geannuleerd." else "Sign-in flow was cancelled."
                else -> "[${throwable.errorCode}] ${throwable.localizedMessage ?: if (isNl) "Authenticatie mislukt." else "Authentication failed."}"
            }
            else -> throwable.localizedMessage ?: if (isNl) "Authenticatie mislukt." else "Authentication failed."
        }
    }

    /**
     * The email is trimmed and the password is not. The FCM token is registered only after the
     * user has been published, so a failure there surfaces after sign-in has already succeeded.
     */
    suspend fun loginWithEmail(email: String, password: String): FirebaseUser {
        val auth = requireAuth()
        val result = auth.signInWithEmailAndPassword(email.trim(), password).await()
        val user = result.user ?: error("Signed-in user missing")
        _currentUser.value = user
        GacNotificationManager.fetchAndRegisterFcmToken(context)
        return user
    }

    /**
     * The account is created before the profile update. If `updateProfile` throws, the exception
     * reaches the caller while the new account stays signed in.
     */
    suspend fun registerWithEmail(
        firstName: String,
        lastName: String,
        email: String,
        password: String,
    ): FirebaseUser {
        val auth = requireAuth()
        val result = auth.createUserWithEmailAndPassword(email.trim(), password).await()
        val user = result.user ?: error("Registered user missing")
        _currentUser.value = user
        // Blank parts are dropped, so (" Ann ", "") gives "Ann" and ("", "") gives "", which skips
        // the profile update.
        val displayName = listOf(firstName.trim(), lastName.trim())
            .filter { it.isNotEmpty() }
            .joinToString(" ")
        if (displayName.isNotEmpty()) {
            user.updateProfile(
                UserProfileChangeRequest.Builder()
                    .setDisplayName(displayName)
                    .build(),
            ).await()
        }
        // Verification mail failures must not block registration.
        runCatching { user.sendEmailVerification().await() }
        GacNotificationManager.fetchAndRegisterFcmToken(context)
        return user
    }

    /**
     * The email is trimmed before the reset mail is sent; Firebase errors propagate to the caller.
     */
    suspend fun sendPasswordReset(email: String) {
        requireAuth().sendPasswordResetEmail(email.trim()).await()
    }

    suspend fun resendVerificationEmail() {
        val user = requireAuth().currentUser ?: error("Not signed in")
        user.sendEmailVerification().await()
    }

    /**
     * Returns null without a network call when nobody is signed in. After `reload`, the user is
     * read again from `FirebaseAuth` so fields such as verification status come from the refreshed
     * state.
     */
    suspend fun reloadCurrentUser(): FirebaseUser? {
        val user = requireAuth().currentUser ?: return null
        user.reload().await()
        _currentUser.value = getAuth()?.currentUser
        return getAuth()?.currentUser
    }

    /**
     * Silently does nothing when no user is signed in.
     */
    suspend fun updateDisplayName(fullName: String) {
        val user = requireAuth().currentUser ?: return
        val update = UserProfileChangeRequest.Builder().setDisplayName(fullName.trim()).build()
        user.updateProfile(update).await()
        _currentUser.value = getAuth()?.currentUser
    }

    /**
     * The hosting Activity is checked first because Credential Manager shows its UI on that
     * Activity.
     */
    suspend fun signInWithGoogle(activity: Activity): OAuthOutcome {
        if (activity.isFinishing || activity.isDestroyed) {
            Log.w(TAG_GOOGLE_AUTH, "STAGE_ABORTED: hosting Activity is finishing or destroyed")
            throw GoogleSignInFailedException("Unable to start Google Sign-In while screen is closing.")
        }

        val auth = requireAuth()
        // `getIdentifier` returns 0 for a missing resource, and `takeIf` turns that into null. The
        // lookup tries the app's own package first and then the fixed package "com.example".
        val clientIdRes = context.resources.getIdentifier(
            "default_web_client_id",
            "string",
            context.packageName,
        ).takeIf { it != 0 }
            ?: context.resources.getIdentifier(
                "default_web_client_id",
                "string",
                "com.example",
            ).takeIf { it != 0 }

        if (clientIdRes == null) {
            Log.e(TAG_GOOGLE_AUTH, "STAGE_CONFIG_ERROR: default_web_client_id resource not found")
            error("Google Sign-In requires default_web_client_id from google-services.json.")
        }

        val webClientId = context.getString(clientIdRes).trim()
        // A value that is present but lacks the Google OAuth client suffix is rejected here,
        // before any credential UI is shown.
        if (webClientId.isBlank() || !webClientId.endsWith(".apps.googleusercontent.com")) {
            Log.e(
                TAG_GOOGLE_AUTH,
                "STAGE_CONFIG_ERROR: invalid default_web_client_id format (" +
                    "${GoogleSignInErrorClassifier.maskClientId(webClientId)})",
            )
            error("Google Web Client ID is missing or invalid in configuration.")
        }

        Log.i(
            TAG_GOOGLE_AUTH,
            "STAGE_REQUEST_CREDENTIAL: starting interactive Google Sign-In " +
                "(webClientId=${GoogleSignInErrorClassifier.maskClientId(webClientId)})",
        )

        val credentialManager = CredentialManager.create(activity)

        val signInWithGoogleOption = GetSignInWithGoogleOption.Builder(webClientId)
            .build()

        val signInRequest = GetCredentialRequest.Builder()
            .addCredentialOption(signInWithGoogleOption)
            .build()

        // `NoCredentialException` is a subclass of `GetCredentialException`, so it must be caught
        // first. An exception thrown inside its handler is not caught by the following catch of
        // the same `try`, so a failed fallback is logged only as STAGE_FALLBACK_FAILED.
        val response = try {
            credentialManager.getCredential(activity, signInRequest)
        } catch (e: NoCredentialException) {
            // No credential available: retry with the Google ID option over all accounts.
            Log.w(
                TAG_GOOGLE_AUTH,
                "STAGE_FALLBACK_GOOGLE_ID_OPTION: NoCredentialException " +
                    "(${GoogleSignInErrorClassifier.sanitizeLogMessage(e.errorMessage ?: e.message)}); retrying with GetGoogleIdOption",
            )
            // The fallback lists all Google accounts on the device, not just ones already
            // authorised for this app, with the same server client ID.
            val fallbackOption = GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(webClientId)
                .build()
            val fallbackRequest = GetCredentialRequest.Builder()
                .addCredentialOption(fallbackOption)
                .build()
            try {
                credentialManager.getCredential(activity, fallbackRequest)
            } catch (fallbackError: GetCredentialException) {
                logGoogleCredentialException("STAGE_FALLBACK_FAILED", fallbackError)
                throw fallbackError
            }
        } catch (error: GetCredentialException) {
            logGoogleCredentialException("STAGE_CREDENTIAL_FAILED", error)
            throw error
        }

        val credential = response.credential
        // Any other credential kind returned by the provider is rejected before the data bundle is
        // parsed.
        if (credential !is CustomCredential || credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            Log.e(TAG_GOOGLE_AUTH, "STAGE_UNEXPECTED_CREDENTIAL: type=${credential.type}")
            throw GoogleSignInFailedException("Unexpected Google credential type.")
        }

        val googleCredential = try {
            GoogleIdTokenCredential.createFrom(credential.data)
        } catch (parseError: GoogleIdTokenParsingException) {
            Log.e(TAG_GOOGLE_AUTH, "STAGE_PARSE_FAILED: invalid Google ID token bundle", parseError)
            throw parseError
        }

        val idToken = googleCredential.idToken
        if (idToken.isBlank()) {
            Log.e(TAG_GOOGLE_AUTH, "STAGE_EMPTY_TOKEN: Google ID token was blank")
            throw GoogleSignInFailedException("Google Sign-In returned an empty ID token.")
        }

        Log.i(TAG_GOOGLE_AUTH, "STAGE_FIREBASE_EXCHANGE: exchanging Google ID token with Firebase Auth")
        // Only the ID token is passed; the access-token argument is null.
        val firebaseCredential = GoogleAuthProvider.getCredential(idToken, null)
        return try {
            signInOrCaptureCollision(auth, firebaseCredential, "google.com").also { outcome ->
                when (outcome) {
                    is OAuthOutcome.SignedIn -> Log.i(
                        TAG_GOOGLE_AUTH,
                        "STAGE_FIREBASE_AUTH_SUCCESS: signed in (uid=${outcome.user.uid.take(6)}...)",
                    )
                    is OAuthOutcome.LinkConflict -> Log.i(
                        TAG_GOOGLE_AUTH,
                        "STAGE_ACCOUNT_LINK_CONFLICT: existing methods=${outcome.conflict.existingMethods.joinToString(",")}",
                    )
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown before the generic `Throwable` branch, so a cancelled
            // coroutine is not logged as an auth failure. The later branches only log and then
            // rethrow.
            throw error
        } catch (error: FirebaseAuthException) {
            Log.e(
                TAG_GOOGLE_AUTH,
                "STAGE_FIREBASE_AUTH_FAILED: code=${error.errorCode}, " +
                    "message=${GoogleSignInErrorClassifier.sanitizeLogMessage(error.message)}",
            )
            throw error
        } catch (error: Throwable) {
            Log.e(
                TAG_GOOGLE_AUTH,
                "STAGE_FIREBASE_AUTH_FAILED: ${error.javaClass.simpleName}: " +
                    GoogleSignInErrorClassifier.sanitizeLogMessage(error.message),
            )
            throw error
        }
    }

    /**
     * Prefers the provider's `errorMessage` over the exception message. A hint is appended when
     * the classifier thinks the failure comes from OAuth client or signing-certificate setup.
     */
    private fun logGoogleCredentialException(stage: String, error: GetCredentialException) {
        val sanitizedMessage = GoogleSignInErrorClassifier.sanitizeLogMessage(error.errorMessage ?: error.message)
        val configHint = if (GoogleSignInErrorClassifier.isLikelyOAuthConfigFailure(error.errorMessage ?: error.message)) {
            " [LIKELY_OAUTH_OR_SHA1_CONFIG_MISMATCH]"
        } else {
            ""
        }
        Log.w(
            TAG_GOOGLE_AUTH,
            "$stage: ${error.javaClass.simpleName} (type=${error.type})$configHint: $sanitizedMessage",
        )
    }

    /**
     * Each stage is recorded through `AuthPushDiagnostics`. Errors from obtaining the Facebook
     * token propagate without a diagnostic entry from this method.
     */
    suspend fun signInWithFacebook(activity: Activity): OAuthOutcome {
        val auth = requireAuth()
        val token = FacebookLoginHelper.requestAccessToken(activity)
        AuthPushDiagnostics.recordFacebookEvent(context, "STAGE_FIREBASE_CREDENTIAL_EXCHANGE")
        val firebaseCredential = FacebookAuthProvider.getCredential(token)
        return try {
            signInOrCaptureCollision(auth, firebaseCredential, "facebook.com").apply {
                if (this is OAuthOutcome.SignedIn) {
                    AuthPushDiagnostics.recordFacebookEvent(
                        context,
                        "STAGE_FIREBASE_AUTH_SUCCESS (uid=${this.user.uid.take(6)}...)",
                    )
                } else if (this is OAuthOutcome.LinkConflict) {
                    AuthPushDiagnostics.recordFacebookEvent(
                        context,
                        "STAGE_ACCOUNT_LINK_CONFLICT",
                        "Email already exists with ${this.conflict.existingMethods.joinToString(", ")}",
                    )
                }
            }
        } catch (error: FirebaseAuthException) {
            AuthPushDiagnostics.recordFacebookEvent(
                context,
                "STAGE_FIREBASE_AUTH_FAILED",
                "${error.errorCode}: ${error.localizedMessage ?: "Firebase rejected Facebook credential"}",
            )
            throw error
        } catch (error: Throwable) {
            AuthPushDiagnostics.recordFacebookEvent(
                context,
                "STAGE_FIREBASE_AUTH_FAILED",
                "${error.javaClass.simpleName}: ${error.localizedMessage ?: "Unknown Firebase auth error"}",
            )
            throw error
        }
    }

    /**
     * Needs a signed-in user; for example, after a `LinkConflict` the user signs in with an
     * existing method and then links the credential carried in the conflict. Falls back to the
     * pre-link user when the result carries none.
     */
    suspend fun linkPendingCredential(pendingCredential: AuthCredential): FirebaseUser {
        val user = requireAuth().currentUser
            ?: error("Sign in with existing method before linking.")
        val result = user.linkWithCredential(pendingCredential).await()
        return (result.user ?: user).also { _currentUser.value = it }
    }

    /**
     * Only `FirebaseAuthException` is recorded as a link failure; other errors propagate
     * unrecorded.
     */
    suspend fun linkFacebookToCurrentUser(activity: Activity): FirebaseUser {
        val user = requireAuth().currentUser ?: error("Not signed in")
        val token = FacebookLoginHelper.requestAccessToken(activity)
        AuthPushDiagnostics.recordFacebookEvent(context, "STAGE_FIREBASE_LINK_EXCHANGE")
        val credential = FacebookAuthProvider.getCredential(token)
        try {
            val linked = user.linkWithCredential(credential).await()
            AuthPushDiagnostics.recordFacebookEvent(context, "STAGE_FIREBASE_LINK_SUCCESS")
            return (linked.user ?: user).also { _currentUser.value = it }
        } catch (error: FirebaseAuthException) {
            AuthPushDiagnostics.recordFacebookEvent(
                context,
                "STAGE_FIREBASE_LINK_FAILED",
                "${error.errorCode}: ${error.localizedMessage ?: "Failed to link Facebook credential"}",
            )
            throw error
        }
    }

    /**
     * Adds a password to the account's existing email, so an account without an email cannot get
     * one here.
     */
    suspend fun linkPasswordToCurrentUser(password: String): FirebaseUser {
        val user = requireAuth().currentUser ?: error("Not signed in")
        val email = user.email?.takeIf { it.isNotBlank() } ?: error("Account has no email address")
        val credential = EmailAuthProvider.getCredential(email, password)
        val result = user.linkWithCredential(credential).await()
        return (result.user ?: user).also { _currentUser.value = it }
    }

    suspend fun unlinkProvider(providerId: String): FirebaseUser {
        val user = requireAuth().currentUser ?: error("Not signed in")
        // Firebase's `providerData` includes the "firebase" entry, which is excluded from the
        // count. For example, [firebase, password, google.com] leaves 2 linked methods, so
        // unlinking is allowed, while [firebase, google.com] leaves 1 and throws.
        val linked = user.providerData.map { it.providerId }.filter { it != "firebase" }
        if (linked.size <= 1) {
            error("Cannot unlink your only remaining sign-in method.")
        }
        val result = user.unlink(providerId).await()
        return (result.user ?: user).also { _currentUser.value = it }
    }

    /**
     * Reauthentication runs first because Firebase rejects a password change on a session that is
     * not recent. A wrong current password fails there, before the new password is sent.
     */
    suspend fun changePassword(currentPassword: String, newPassword: String) {
        val user = requireAuth().currentUser ?: error("Not signed in")
        val email = user.email ?: error("Email address required to update password")
        val credential = EmailAuthProvider.getCredential(email, currentPassword)
        user.reauthenticate(credential).await()
        user.updatePassword(newPassword).await()
    }

    /**
     * Reauthentication happens only when the account has a password provider, a non-blank password
     * is given and the user has an email. Otherwise `delete` runs on the existing session and can
     * fail with a recent-login error.
     */
    suspend fun deleteAccount(currentPassword: String?, cleanupFirestore: suspend (String) -> Unit) {
        val auth = requireAuth()
        val user = auth.currentUser ?: error("Not signed in")
        val uid = user.uid
        val hasPassword = user.providerData.any { it.providerId == "password" }
        if (hasPassword && !currentPassword.isNullOrBlank()) {
            val email = user.email
            if (!email.isNullOrBlank()) {
                val credential = EmailAuthProvider.getCredential(email, currentPassword)
                user.reauthenticate(credential).await()
            }
        }

        // The device token is unregistered and Firestore is cleaned while the user still exists
        // and is signed in. If `delete` then fails, both steps have already run.
        GacNotificationManager.unregisterDeviceToken(context)
        cleanupFirestore(uid)
        user.delete().await()
        // Cleared here as well as by the listener, so collectors see the signed-out state right
        // away.
        _currentUser.value = null
    }

    suspend fun logout() {
        // `NonCancellable` lets every logout step finish even if the calling coroutine is
        // cancelled midway.
        withContext(NonCancellable) {
            // The device token is detached before `signOut`, while the user is still signed in.
            GacNotificationManager.detachUserFromDeviceToken(context)
            FacebookLoginHelper.logOutIfInitialized()
            // A failure to clear Credential Manager state is logged and does not stop the Firebase
            // sign-out.
            runCatching {
                CredentialManager.create(context).clearCredentialState(ClearCredentialStateRequest())
            }.onFailure {
                Log.w(TAG_GOOGLE_AUTH, "Failed to clear CredentialManager state on logout: ${it.javaClass.simpleName}")
            }
            getAuth()?.signOut()
            _currentUser.value = null
        }
    }

    /**
     * Passing false reuses the cached token unless it has expired. Every failure, including a
     * missing Firebase setup or no signed-in user, yields null.
     */
    suspend fun getIdToken(): String? {
        val auth = getAuth() ?: return null
        val user = auth.currentUser ?: return null
        return runCatching { user.getIdToken(false).await().token }.getOrNull()
    }

    /**
     * On success the user is published and the FCM token is registered. An email collision becomes
     * a `LinkConflict` instead of an exception; all other errors propagate.
     */
    private suspend fun signInOrCaptureCollision(
        auth: FirebaseAuth,
        credential: AuthCredential,
        providerId: String,
    ): OAuthOutcome {
        return try {
            val result = auth.signInWithCredential(credential).await()
            val user = result.user ?: error("Signed-in user missing")
            _currentUser.value = user
            GacNotificationManager.fetchAndRegisterFcmToken(context)
            OAuthOutcome.SignedIn(user)
        } catch (error: FirebaseAuthUserCollisionException) {
            handleCollisionException(auth, error, providerId, credential)
        }
    }

    private suspend fun handleCollisionException(
        auth: FirebaseAuth,
        error: FirebaseAuthUserCollisionException,
        providerId: String,
        explicitCredential: AuthCredential? = null,
    ): OAuthOutcome {
        // The explicit credential wins; otherwise the collision's updated credential is used. If
        // neither exists, the original collision is rethrown.
        val updatedCredential = explicitCredential ?: error.updatedCredential
            ?: throw error
        val email = error.email.orEmpty()
        // A blank email skips the lookup and gives an empty method list. A failed lookup also
        // gives an empty list, so the conflict is still returned.
        val methods = if (email.isBlank()) {
            emptyList()
        } else {
            runCatching { auth.fetchSignInMethodsForEmail(email).await().signInMethods.orEmpty() }
                .getOrDefault(emptyList())
        }
        return OAuthOutcome.LinkConflict(
            AccountLinkConflict(
                email,
                updatedCredential,
                providerId,
                methods,
            ),
        )
    }

    /**
     * Turns a missing Firebase setup into an `IllegalStateException` carrying this setup hint.
     * `mapAuthError` shows that hint through its generic branch.
     */
    private fun requireAuth(): FirebaseAuth =
        getAuth() ?: error("Firebase is not initialized yet. Add app/google-services.json to enable login.")

    companion object {
        // Tag shared by all Google sign-in stage logs and the logout credential-clearing warning.
        private const val TAG_GOOGLE_AUTH = "GacGoogleAuth"
    }
}
