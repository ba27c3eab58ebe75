/*
 * Turns Firestore failures into JSON diagnostics, log entries, wrapped exceptions and localized
 * user messages. wrapError is the usual path: handleFirestoreError reads the signed-in Firebase
 * user when an app is initialized, feeds its fields to formatDiagnosticJson and logs the JSON. The
 * error is then wrapped in a FirestoreDiagnosticException carrying that JSON and the Firestore
 * code. formatUserFacingError later reads the code on that exception to pick a message. The object
 * keeps no state beyond the log tag.
 */
package com.example.data

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

object FirestoreDiagnostics {
    private const val TAG = "FirestoreError"

    fun extractRootFirestoreException(exception: Throwable): FirebaseFirestoreException? {
        // Walks the cause chain starting with the throwable itself and returns the first Firestore
        // exception, or null if none appears; the walk stops at the first null cause.
        return generateSequence(exception) { it.cause }
            .filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull()
    }

    /**
     * Serializes the error, operation, path and auth details into a JSON diagnostic string.
     */
    fun formatDiagnosticJson(
        exception: Throwable,
        operation: FirestoreOperationType,
        path: String,
        userId: String? = null,
        email: String? = null,
        emailVerified: Boolean? = null,
        tenantId: String? = null,
        providerInfos: List<Pair<String, String?>> = emptyList()
    ): String {
        val causes = generateSequence(exception) { it.cause }
        // Prefers the first Firestore exception in the chain, else the first link that is not a
        // CancellationException, else the original exception when every link is a cancellation;
        // e.g. a CancellationException caused by an IOException reports the IOException.
        val rootError = causes
            .firstOrNull { it is FirebaseFirestoreException }
            ?: causes
                .firstOrNull { it !is CancellationException }
                ?: exception

        val firestoreException = rootError as? FirebaseFirestoreException
        // The enum constant name, such as PERMISSION_DENIED; null whenever the chosen root is not
        // a Firestore exception.
        val firestoreCode = firestoreException?.code?.name

        val providerInfoJson = JSONArray()
        providerInfos.forEach { (pId, pEmail) ->
            val providerObj = JSONObject()
            providerObj.put("providerId", pId)
            // Missing values are written as JSON null rather than left out, so every provider and
            // auth key is always present.
            providerObj.put("email", pEmail ?: JSONObject.NULL)
            providerInfoJson.put(providerObj)
        }

        val authInfoJson = JSONObject()
        authInfoJson.put("userId", userId ?: JSONObject.NULL)
        authInfoJson.put("email", email ?: JSONObject.NULL)
        authInfoJson.put("emailVerified", emailVerified ?: JSONObject.NULL)
        authInfoJson.put("tenantId", tenantId ?: JSONObject.NULL)
        authInfoJson.put("providerInfo", providerInfoJson)

        val rootJson = JSONObject()
        // Falls back to toString when the root has no message, so "error" is never absent.
        rootJson.put("error", rootError.message ?: rootError.toString())
        // Unlike the auth fields, "code" is omitted entirely rather than set to null when there is
        // no Firestore code.
        if (firestoreCode != null) {
            rootJson.put("code", firestoreCode)
        }
        rootJson.put("operationType", operation.value)
        rootJson.put("path", path)
        rootJson.put("authInfo", authInfoJson)

        return rootJson.toString()
    }

    /**
     * Constructs the diagnostic JSON, logs it, and returns it.
     */
    fun handleFirestoreError(
        exception: Throwable,
        operation: FirestoreOperationType,
        path: String,
        context: Context? = null
    ): String {
        // Only query the current user when Firebase is initialized; any failure yields no user
        val currentUser: FirebaseUser? = try {
            // With a context the registered app list is checked; without one, getInstance throws
            // when no default app exists, which runCatching turns into false.
            val isInitialized = if (context != null) {
                FirebaseApp.getApps(context).isNotEmpty()
            } else {
                runCatching { FirebaseApp.getInstance() }.isSuccess
            }
            if (isInitialized) FirebaseAuth.getInstance().currentUser else null
        } catch (e: Throwable) {
            null
        }

        // No user, or a user without provider data, gives an empty providerInfo array.
        val providerInfos = currentUser?.providerData?.map { info ->
            Pair(info.providerId, info.email)
        } ?: emptyList()

        val diagnosticJson = formatDiagnosticJson(
            exception = exception,
            operation = operation,
            path = path,
            userId = currentUser?.uid,
            email = currentUser?.email,
            emailVerified = currentUser?.isEmailVerified,
            tenantId = currentUser?.tenantId,
            providerInfos = providerInfos
        )

        // Catching here stops a logging failure from replacing the original error; the JSON is
        // returned either way.
        try {
            Log.e(TAG, "Firestore Error: $diagnosticJson", exception)
        } catch (e: Throwable) {
            // Logging failures are ignored
        }

        return diagnosticJson
    }

    /**
     * Wraps [exception] into a structured [FirestoreDiagnosticException] with JSON context.
     */
    fun wrapError(
        exception: Throwable,
        operation: FirestoreOperationType,
        path: String,
        context: Context? = null
    ): FirestoreDiagnosticException {
        // Returning an already-wrapped exception unchanged avoids a second log entry and nested
        // wrappers when it passes through wrapError again.
        if (exception is FirestoreDiagnosticException) {
            return exception // Already wrapped
        }
        val json = handleFirestoreError(exception, operation, path, context)
        // Looked up separately from the JSON root: a chain with no Firestore exception yields a
        // null code, and the original exception is kept as the cause.
        val rootFirestoreEx = extractRootFirestoreException(exception)
        // Using the innermost Firestore exception as cause makes the wrapper's message show that
        // exception's text rather than the outer one's.
        return FirestoreDiagnosticException(
            operation = operation,
            path = path,
            firestoreCode = rootFirestoreEx?.code?.name,
            diagnosticJson = json,
            cause = rootFirestoreEx ?: exception
        )
    }

    /**
     * Formats a localized, user-facing message describing the failure.
     */
    fun formatUserFacingError(exception: FirestoreDiagnosticException, isNl: Boolean): String {
        // E.g. "delete users/42", embedded in each message so the user sees which operation and
        // document failed.
        val operationLabel = "${exception.operation.value} ${exception.path}"
        // Matches the enum names stored by wrapError; only these three codes get fixed localized
        // texts.
        return when (exception.firestoreCode) {
            "PERMISSION_DENIED" -> {
                if (isNl) {
                    "Toegang geweigerd ($operationLabel): ontbrekende of onvoldoende machtigingen."
                } else {
                    "PERMISSION_DENIED ($operationLabel): Missing or insufficient permissions."
                }
            }
            "FAILED_PRECONDITION" -> {
                if (isNl) {
                    "Firestore-index vereist ($operationLabel)."
                } else {
                    "Firestore index required ($operationLabel)."
                }
            }
            "UNAVAILABLE" -> {
                if (isNl) {
                    "Kan geen verbinding maken met de server ($operationLabel)."
                } else {
                    "Service temporarily unavailable ($operationLabel)."
                }
            }
            else -> {
                // Other codes, and a null code, show the wrapper's built message, such as "[LIST
                // orders] ERROR: …".
                exception.message ?: if (isNl) "Databasefout ($operationLabel)." else "Database error ($operationLabel)."
            }
        }
    }
}
