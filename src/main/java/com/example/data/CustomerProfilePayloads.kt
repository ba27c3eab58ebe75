/*
 * Builds the key-value maps that are written to a customer profile: one full map for a new
 * account, and smaller maps that each change one group of fields. Every map carries the
 * caller-supplied updatedAt string. No state is shared between the functions, so they can be
 * called in any order.
 */
package com.example.data

import com.example.model.NotificationPreferences

object CustomerProfilePayloads {
    /**
     * Initial customer-profile document payload for a newly registered account.
     * Blank [photoUrl] and [defaultAddressId] values are left out.
     */
    fun buildCreateProfilePayload(
        uid: String,
        firstName: String,
        lastName: String,
        displayName: String,
        email: String,
        emailVerified: Boolean,
        phone: String,
        authProviders: List<String>,
        notificationPreferences: NotificationPreferences,
        preferredLanguage: String?,
        createdAt: String,
        updatedAt: String,
        photoUrl: String? = null,
        defaultAddressId: String? = null
    ): HashMap<String, Any> {
        // preferredLanguage is stored as "en" only on an exact lowercase match; null, "EN" or any
        // other code is stored as "nl". Notification flags go in as a nested map of three
        // booleans.
        val map = hashMapOf<String, Any>(
            "uid" to uid,
            "firstName" to firstName,
            "lastName" to lastName,
            "displayName" to displayName,
            "email" to email,
            "emailVerified" to emailVerified,
            "phone" to phone,
            "authProviders" to authProviders,
            "notificationPreferences" to hashMapOf<String, Any>(
                "orderUpdates" to notificationPreferences.orderUpdates,
                "promotions" to notificationPreferences.promotions,
                "news" to notificationPreferences.news
            ),
            "preferredLanguage" to if (preferredLanguage == "en") "en" else "nl",
            "createdAt" to createdAt,
            "updatedAt" to updatedAt
        )
        // Optional keys are added only when the value is non-blank, so a "  " photoUrl leaves the
        // key out instead of writing an empty value.
        if (!photoUrl.isNullOrBlank()) map["photoUrl"] = photoUrl
        if (!defaultAddressId.isNullOrBlank()) map["defaultAddressId"] = defaultAddressId
        return map
    }

    /**
     * Trims both names and the phone before writing, and rebuilds displayName from the trimmed
     * names so the two can't disagree.
     */
    fun buildProfileDetailsUpdate(
        firstName: String,
        lastName: String,
        phone: String,
        updatedAt: String
    ): Map<String, Any> {
        val cleanFirstName = firstName.trim()
        val cleanLastName = lastName.trim()
        // Empty parts are dropped before joining, so " Ana " and "" give "Ana" with no trailing
        // space, and two blank names give "".
        val displayName = listOf(cleanFirstName, cleanLastName)
            .filter { it.isNotEmpty() }
            .joinToString(" ")

        return mapOf(
            "firstName" to cleanFirstName,
            "lastName" to cleanLastName,
            "displayName" to displayName,
            "phone" to phone.trim(),
            "updatedAt" to updatedAt
        )
    }

    /**
     * All three flags are always written together, so a caller must pass the full current
     * preferences, not only the one that changed.
     */
    fun buildNotificationPreferencesUpdate(
        prefs: NotificationPreferences,
        updatedAt: String
    ): Map<String, Any> = mapOf(
        "notificationPreferences" to mapOf(
            "orderUpdates" to prefs.orderUpdates,
            "promotions" to prefs.promotions,
            "news" to prefs.news
        ),
        "updatedAt" to updatedAt
    )

    /**
     * Unlike the creation payload, addressId is written as given, with no blank check.
     */
    fun buildDefaultAddressUpdate(
        addressId: String,
        updatedAt: String
    ): Map<String, Any> = mapOf(
        "defaultAddressId" to addressId,
        "updatedAt" to updatedAt
    )
}
