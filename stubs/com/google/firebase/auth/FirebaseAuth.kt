// Stands in for Firebase Authentication (com.google.firebase:firebase-auth, not served here): a sign-in service
// kept in memory. Accounts are found by e-mail (password) or by the provider's user (Google, Facebook: the
// provider token is read as a JWT naming `sub` and `email`, else the token itself names the user). Mails
// (password reset, verification) are recorded in the log, none is sent. Listeners run on the main thread; a task
// that changes the signed-in user completes there after them.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {
    internal val accounts = LinkedHashMap<String, Account>()
    private val listeners = ArrayList<AuthStateListener>()
    private val issuedTokens = HashMap<String, String>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        synchronized(this) { listeners.add(listener) }
        Handler(Looper.getMainLooper()).post { if (synchronized(this) { listener in listeners }) listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        synchronized(this) { listeners.remove(listener) }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = attempt {
        val account = accountByEmail(email)
            ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
        if (account.password == null || account.password != password) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.")
        }
        signIn(account)
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = attempt {
        checkEmail(email)
        checkPassword(password)
        if (accountByEmail(email) != null) {
            throw FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.", email, null)
        }
        val account = Account(UUID.randomUUID().toString().replace("-", "").take(28), email)
        account.password = password
        account.providers["password"] = email
        accounts[account.uid] = account
        signIn(account)
    }

    fun sendPasswordResetEmail(email: String): Task<Void> = attemptVoid {
        checkEmail(email)
        accountByEmail(email)
            ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
        recordMail("PASSWORD_RESET", email)
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        if (credential.provider == "password") return signInWithEmailAndPassword(credential.token, credential.secret.orEmpty())
        return attempt {
            val (providerUid, email) = credential.providerUser()
            val account = accounts.values.firstOrNull { it.providers[credential.provider] == providerUid }
                ?: run {
                    if (email != null && accountByEmail(email) != null) {
                        throw FirebaseAuthUserCollisionException(
                            "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL",
                            "An account already exists with the same email address but different sign-in credentials.",
                            email, credential,
                        )
                    }
                    Account(UUID.randomUUID().toString().replace("-", "").take(28), email).also {
                        it.providers[credential.provider] = providerUid
                        it.emailVerified = email != null
                        it.displayName = credential.claim("name")
                        accounts[it.uid] = it
                    }
                }
            signIn(account)
        }
    }

    fun fetchSignInMethodsForEmail(email: String): Task<SignInMethodQueryResult> = attempt {
        checkEmail(email)
        SignInMethodQueryResult(accountByEmail(email)?.providers?.keys?.toList().orEmpty())
    }

    fun signOut() {
        synchronized(this) { currentUser = null }
        notifyListeners()
    }

    /** For the push-worker stand-in: the uid an ID token from getIdToken was issued for, while that account exists. */
    internal fun uidOfIdToken(token: String): String? = synchronized(this) { issuedTokens[token]?.takeIf { it in accounts } }

    /**
     * Unlike the service's ID tokens, which Google signs and any server can verify, this one has
     * the header alg none, a payload with no expiry claim and a random UUID as its third part;
     * only uidOfIdToken accepts it, by looking it up in issuedTokens.
     */
    internal fun issueIdToken(account: Account): String = synchronized(this) {
        val claims = org.json.JSONObject().put("user_id", account.uid).put("sub", account.uid).put("email", account.email)
            .put("iat", System.currentTimeMillis() / 1000)
        val token = listOf("{\"alg\":\"none\"}", claims.toString())
            .joinToString(".") { android.util.Base64.encodeToString(it.toByteArray(), BASE64_FLAGS) } + "." + UUID.randomUUID()
        issuedTokens[token] = account.uid
        token
    }

    /** A mail the service would have sent (kind "PASSWORD_RESET" or "VERIFY_EMAIL"): logged, not sent. */
    internal fun recordMail(kind: String, address: String) = Log.i("FirebaseAuth", "$kind mail to $address recorded, not sent")

    internal fun accountByEmail(email: String?): Account? =
        email?.let { e -> accounts.values.firstOrNull { it.email.equals(e.trim(), ignoreCase = true) } }

    internal fun signIn(account: Account): AuthResult {
        account.authAt = System.currentTimeMillis()
        val user = FirebaseUser(this, account)
        currentUser = user
        notifyListeners()
        return AuthResult(user)
    }

    internal fun dropUser(account: Account) {
        accounts.remove(account.uid)
        if (currentUser?.uid == account.uid) signOut()
    }

    private fun notifyListeners() {
        val current = synchronized(this) { listeners.toList() }
        Handler(Looper.getMainLooper()).post { current.forEach { it.onAuthStateChanged(this) } }
    }

    /** Runs [block] under the service's lock and gives its result or its failure as a Task. */
    internal fun <T> attempt(block: () -> T): Task<T> = try {
        // The task is returned already complete, with its block run on the caller's thread, unless
        // the signed-in user changed; the service's tasks complete later, after its call to the
        // backend.
        val userBefore = currentUser
        completed(userBefore, synchronized(this) { block() })
    } catch (e: FirebaseAuthException) {
        Tasks.forException(e)
    }

    internal fun attemptVoid(block: () -> Unit): Task<Void> = try {
        val userBefore = currentUser
        synchronized(this) { block() }
        completed(userBefore, null)
    } catch (e: FirebaseAuthException) {
        Tasks.forException(e)
    }

    /**
     * A completed Task, unless the signed-in user changed: then, as with the service, the task completes on the
     * main thread after the auth-state listeners were told.
     */
    private fun <T> completed(userBefore: FirebaseUser?, result: T?): Task<T> =
        if (currentUser === userBefore) Tasks.forResult(result)
        else TaskCompletionSource<T>().also { source -> Handler(Looper.getMainLooper()).post { source.setResult(result) } }.task

    companion object {
        private val instance = FirebaseAuth()
        internal const val BASE64_FLAGS = android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING

        /**
         * No FirebaseApp is needed here, whereas the library's getInstance throws
         * IllegalStateException when the default FirebaseApp was not initialized.
         */
        @JvmStatic
        fun getInstance() = instance

        internal fun checkEmail(email: String) {
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) {
                throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
            }
        }

        internal fun checkPassword(password: String) {
            if (password.length < 6) {
                throw FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]")
            }
        }
    }
}

/** One account of the service: its sign-in providers map provider id to that provider's user (e-mail for "password"). */
internal class Account(val uid: String, var email: String?) {
    var password: String? = null
    val providers = LinkedHashMap<String, String>()
    var displayName: String? = null
    var emailVerified = false
    var authAt = 0L
    var idToken: String? = null
}

class AuthResult internal constructor(val user: FirebaseUser?)

class SignInMethodQueryResult internal constructor(val signInMethods: List<String>?)

class GetTokenResult internal constructor(val token: String?)

open class FirebaseAuthException(val errorCode: String, message: String) : com.google.firebase.FirebaseException(message)

open class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthWeakPasswordException(errorCode: String, message: String) :
    FirebaseAuthInvalidCredentialsException(errorCode, message)

class FirebaseAuthInvalidUserException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthRecentLoginRequiredException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthUserCollisionException(
    errorCode: String,
    message: String,
    val email: String?,
    val updatedCredential: AuthCredential?,
) : FirebaseAuthException(errorCode, message)
