package com.example

import android.accounts.AccountManager
import android.content.Context
import android.credentials.ClearCredentialStateException
import android.credentials.ClearCredentialStateRequest
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Base64
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.UUID
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stands in for the device's credential service, which the host (Robolectric) binds to nothing, so that its
 * calls never answer: a request gets a Google ID token credential for the first Google account (type
 * `com.google`) in the device's AccountManager, or "no credential" when it holds none; clearing the credential
 * state succeeds. Named in robolectric.properties, so the tests and the launcher run with it.
 */
@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {
    @Implementation
    fun clearCredentialState(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<Void?, ClearCredentialStateException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val email = AccountManager.get(context).getAccountsByType("com.google").firstOrNull()?.name
        executor.execute {
            if (email == null) {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on this device."))
            } else {
                val google = GoogleIdTokenCredential.Builder().setId(email).setIdToken(idToken(email)).build()
                callback.onResult(GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, google.data)))
            }
        }
    }

    /** The ID token of the account's Google user (`sub`, stable per address), with its `email` and `name`. */
    private fun idToken(email: String) = unsignedJwt(
        JSONObject().put("sub", UUID.nameUUIDFromBytes(email.lowercase().toByteArray()).toString())
            .put("email", email).put("name", email.substringBefore('@'))
    )
}

/** A JWT with [claims] and no signature, the form in which the Auth stand-in reads a provider's token. */
fun unsignedJwt(claims: JSONObject): String = listOf("{\"alg\":\"none\"}", claims.toString())
    .joinToString(".", postfix = ".") { Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
