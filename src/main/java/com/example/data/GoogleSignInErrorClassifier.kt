/*
 * Prepares Google sign-in failures for logs and for users without exposing credentials. Client IDs
 * are masked and error text has JWT-shaped tokens removed and is shortened before logging. Error
 * messages are scanned for lowercase markers that suggest an OAuth configuration problem, and that
 * check decides whether a cancellation or a missing-credential error is explained as a
 * configuration fault. Each credential exception type maps to a Dutch or English message, and
 * unknown types map to null.
 */
package com.example.data

import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialCustomException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

object GoogleSignInErrorClassifier {
    fun maskClientId(clientId: String?): String {
        val value = clientId?.trim().orEmpty()
        // Values of 16 characters or fewer are fully hidden as "***"; null or blank input gives
        // "MISSING".
        if (value.length <= 16) return if (value.isEmpty()) "MISSING" else "***"
        // Only the first and last 8 characters remain, e.g. a 40-character ID becomes 8
        // characters, "...", then 8 characters.
        return "${value.take(8)}...${value.takeLast(8)}"
    }

    fun sanitizeLogMessage(raw: CharSequence?): String {
        val value = raw?.toString()?.trim().orEmpty()
        if (value.isEmpty()) return "none"
        // Replaces JWT-shaped text (three dot-separated base64url segments) so tokens inside
        // provider errors never reach logs.
        val withoutTokens = value.replace(
            Regex("eyJ[A-Za-z0-9_-]{10,}\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+"),
            "<redacted-jwt>"
        )
        // Truncating only after redaction means a token cut off by the 180-character limit has
        // already been matched in full.
        return withoutTokens.take(180)
    }

    fun isLikelyOAuthConfigFailure(message: CharSequence?): Boolean {
        // Lowercased because all markers are lowercase, so "SHA-1" in the message matches "sha-1".
        val value = message?.toString()?.lowercase().orEmpty()
        if (value.isBlank()) return false
        // Plain substring test: any single marker anywhere in the text makes the result true.
        return CONFIG_FAILURE_MARKERS.any { marker -> value.contains(marker) }
    }

    /**
     * Returns null for throwable types not listed below; isNl chooses Dutch over English.
     */
    fun mapGoogleCredentialError(throwable: Throwable, isNl: Boolean): String? {
        return when (throwable) {
            is GetCredentialCancellationException -> {
                // errorMessage is preferred over message; a cancellation whose text carries a
                // config marker is reported as a configuration fault rather than a user cancel.
                if (isLikelyOAuthConfigFailure(throwable.errorMessage ?: throwable.message)) {
                    if (isNl) {
                        "Google-aanmelding is mislukt door een app-configuratiefout. Probeer het later opnieuw of log in met e-mail."
                    } else {
                        "Google sign-in could not be completed due to an app OAuth configuration mismatch. Please try again later or sign in with email."
                    }
                } else {
                    if (isNl) "Google-aanmelding geannuleerd." else "Google sign-in cancelled."
                }
            }
            is NoCredentialException -> {
                // Same marker check as for cancellation: without a marker this is treated as no
                // Google account on the device.
                if (isLikelyOAuthConfigFailure(throwable.errorMessage ?: throwable.message)) {
                    if (isNl) {
                        "Google-aanmelding is niet beschikbaar door een OAuth-configuratiefout. Probeer in te loggen met e-mail."
                    } else {
                        "Google sign-in is unavailable due to an OAuth configuration error. Please sign in with email."
                    }
                } else {
                    if (isNl) "Geen Google-account gevonden op dit apparaat." else "No Google account available on this device."
                }
            }
            is GetCredentialProviderConfigurationException,
            is GetCredentialUnsupportedException -> {
                if (isNl) {
                    "Google-aanmelding wordt op dit apparaat momenteel niet ondersteund (Google Play Services vereist)."
                } else {
                    "Google sign-in is unavailable on this device (up-to-date Google Play Services required)."
                }
            }
            is GetCredentialInterruptedException -> {
                if (isNl) {
                    "Google-aanmelding werd onderbroken. Probeer het opnieuw."
                } else {
                    "Google sign-in was interrupted. Please try again."
                }
            }
            is GetCredentialUnknownException,
            is GetCredentialCustomException -> {
                if (isNl) {
                    "Google-aanmelding mislukt. Controleer je internetverbinding of probeer het opnieuw."
                } else {
                    "Google sign-in failed to complete. Please check your connection or try again."
                }
            }
            is GoogleIdTokenParsingException,
            is GoogleSignInFailedException -> {
                if (isNl) {
                    "Google-aanmelding kon niet worden geverifieerd. Probeer het opnieuw."
                } else {
                    "Google sign-in could not be verified. Please try again."
                }
            }
            else -> null
        }
    }

    /**
     * Order does not matter, since any match returns true.
     */
    private val CONFIG_FAILURE_MARKERS = listOf(
        "28444",
        "developer console",
        "developer_error",
        "reauth failed",
        "account reauth",
        "not whitelisted",
        "cannot find a matching credential",
        "temporarily blocked",
        "sha-1",
        "sha1",
        "10:"
    )
}
