/*
 * Holds a customer's profile; every field has a default, so a no-argument instance can be built.
 */
package com.example.model

/**
 * Only photoUrl and defaultAddressId are nullable; other text fields default to empty strings and
 * preferredLanguage to "nl".
 */
data class CustomerUserProfile(
    val uid: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val displayName: String = "",
    val email: String = "",
    val emailVerified: Boolean = false,
    val phone: String = "",
    val photoUrl: String? = null,
    val authProviders: List<String> = emptyList(),
    val defaultAddressId: String? = null,
    val notificationPreferences: NotificationPreferences = NotificationPreferences(),
    val preferredLanguage: String = "nl",
    val createdAt: String = "",
    val updatedAt: String = ""
)
