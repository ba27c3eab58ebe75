/*
 * Carries three certificate fingerprint strings, each defaulting to "Unavailable" when not
 * supplied.
 */
package com.example.diagnostics

data class SigningCertInfo(
    val sha1: String = "Unavailable",
    val sha256: String = "Unavailable",
    val facebookKeyHash: String = "Unavailable"
)
