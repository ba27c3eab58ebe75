/*
 * Carries a product's id, base price and three status flags, plus optional English and Dutch names
 * and descriptions that stay null when not given.
 */
package com.example.model

data class LiveProductOverlay(
    val id: String,
    val basePrice: Double,
    val isAvailable: Boolean,
    val isArchived: Boolean,
    val isComingSoon: Boolean,
    val nameEn: String? = null,
    val nameNl: String? = null,
    val descriptionEn: String? = null,
    val descriptionNl: String? = null,
)
