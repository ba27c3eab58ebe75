/*
 * Carries a failed Firestore operation's type, path, code and JSON diagnostics, with a message
 * like "[GET users/1] PERMISSION_DENIED: …".
 */
package com.example.data

class FirestoreDiagnosticException(
    val operation: FirestoreOperationType,
    val path: String,
    val firestoreCode: String?,
    val diagnosticJson: String,
    cause: Throwable
) : Exception(
    "[${operation.value.uppercase()} $path] ${firestoreCode ?: "ERROR"}: ${cause.localizedMessage ?: cause.message ?: "Firestore operation failed"}",
    cause
)
