package com.example.model

/**
 * Availability states for menu items stored in Firestore.
 *
 * Documents without a recognised status infer state from the isAvailable flag only.
 */
enum class AvailabilityStatus(val code: String) {
    AVAILABLE("available"),
    SOLD_OUT("sold_out"),
    UNAVAILABLE("unavailable");

    companion object {
        fun fromFirestore(
            rawStatus: String?,
            isAvailable: Boolean? = null,
            isArchived: Boolean = false
        ): AvailabilityStatus {
            // Archived overrides any status string or isAvailable flag.
            if (isArchived) return UNAVAILABLE
            // Trimmed and lowercased, so " Sold_Out " still maps to SOLD_OUT.
            return when (rawStatus?.trim()?.lowercase()) {
                "available" -> AVAILABLE
                "sold_out", "soldout", "out_of_stock" -> SOLD_OUT
                "unavailable", "hidden", "disabled" -> UNAVAILABLE
                else -> when (isAvailable) {
                    // Only an explicit false flag means sold out.
                    false -> SOLD_OUT
                    true -> AVAILABLE
                    // A missing flag counts as available.
                    null -> AVAILABLE
                }
            }
        }
    }
}
