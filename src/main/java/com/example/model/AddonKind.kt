/*
 * Names two add-on kinds and parses stored codes into them.
 */
package com.example.model

enum class AddonKind(val code: String) {
    SAUCE("sauce"),
    EXTRA("extra");

    companion object {
        fun fromCode(raw: String?): AddonKind {
            val v = raw?.trim().orEmpty()
            // Only a trimmed, case-insensitive "extra" gives EXTRA; null, blank or unknown codes
            // fall back to SAUCE.
            return when {
                v.equals("extra", ignoreCase = true) -> EXTRA
                else -> SAUCE
            }
        }
    }
}
