/*
 * Lists the two UI languages, each with a code and display label.
 */
package com.example.model

/** Supported UI languages. */
enum class AppLanguage(
    val code: String,
    val displayName: String
) {
    NL("nl", "NL"),
    EN("en", "EN")
}
