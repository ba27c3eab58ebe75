/*
 * Parses an add-on mode code into one of three choices.
 */
package com.example.model

/** Unknown or missing codes map to [ALL]. */
enum class ProductAddonMode(val code: String) {
    ALL("all"),
    CUSTOM("custom"),
    NONE("none");

    companion object {
        fun fromCode(raw: String?): ProductAddonMode {
            // Lowercasing first lets "None " or "CUSTOM" match the lowercase branches below, and a
            // null input reaches the else branch.
            val s = raw?.trim()?.lowercase()
            return when (s) {
                "custom" -> CUSTOM
                "none" -> NONE
                else -> ALL
            }
        }
    }
}
