package com.example.data

import com.example.model.CustomerOrder
import com.example.model.CustomerPromotion
import com.example.model.CustomerUserProfile
import com.example.model.NotificationPreferences
import com.example.model.SavedAddress
import com.google.firebase.firestore.DocumentSnapshot
import java.util.Date

class CustomerFirestoreRepository {
    companion object

    /**
     * Parses a promotion document, extracting localized titles and details.
     */
    private fun parsePromotion(doc: DocumentSnapshot): CustomerPromotion {
        // A title or subtitle that is not a map, such as a plain string, gives null here, so both
        // of its language fields become empty strings.
        val titleMap = doc.get("title") as? Map<*, *>
        val subtitleMap = doc.get("subtitle") as? Map<*, *>

        // A promotion without an "active" field counts as active, and a missing "kind" becomes
        // "promotion".
        return CustomerPromotion(
            id = doc.id,
            kind = doc.getString("kind") ?: "promotion",
            titleEn = (titleMap?.get("en") as? String) ?: "",
            titleNl = (titleMap?.get("nl") as? String) ?: "",
            subtitleEn = (subtitleMap?.get("en") as? String) ?: "",
            subtitleNl = (subtitleMap?.get("nl") as? String) ?: "",
            discountInfo = doc.getString("discountInfo") ?: "",
            active = doc.getBoolean("active") ?: true
        )
    }

    /**
     * Parses a customer user profile document.
     */
    private fun parseCustomerProfile(doc: DocumentSnapshot): CustomerUserProfile {
        // Each notification preference defaults to true when the map, the key or a Boolean value
        // is missing.
        val preferencesMap = doc.get("notificationPreferences") as? Map<*, *>
        // Non-string entries are dropped, and a missing or non-list field gives an empty list.
        val providersList = (doc.get("authProviders") as? List<*>)?.filterIsInstance<String>() ?: emptyList()

        // Timestamps stay as stored strings, or "" when absent. A missing language becomes "nl".
        return CustomerUserProfile(
            uid = doc.id,
            firstName = doc.getString("firstName") ?: "",
            lastName = doc.getString("lastName") ?: "",
            displayName = doc.getString("displayName") ?: "",
            email = doc.getString("email") ?: "",
            emailVerified = doc.getBoolean("emailVerified") ?: false,
            phone = doc.getString("phone") ?: "",
            photoUrl = doc.getString("photoUrl"),
            authProviders = providersList,
            defaultAddressId = doc.getString("defaultAddressId"),
            notificationPreferences = NotificationPreferences(
                orderUpdates = preferencesMap?.get("orderUpdates") as? Boolean ?: true,
                promotions = preferencesMap?.get("promotions") as? Boolean ?: true,
                news = preferencesMap?.get("news") as? Boolean ?: true
            ),
            preferredLanguage = doc.getString("preferredLanguage") ?: "nl",
            createdAt = doc.getString("createdAt") ?: "",
            updatedAt = doc.getString("updatedAt") ?: ""
        )
    }

    /**
     * Parses a saved customer delivery address document.
     */
    private fun parseSavedAddress(doc: DocumentSnapshot, uid: String): SavedAddress {
        // When the document has no "userId", the uid passed in is used. A missing label becomes
        // "Home".
        return SavedAddress(
            id = doc.id,
            userId = doc.getString("userId") ?: uid,
            label = doc.getString("label") ?: "Home",
            recipientName = doc.getString("recipientName") ?: "",
            street = doc.getString("street") ?: "",
            houseNumber = doc.getString("houseNumber") ?: "",
            postalCode = doc.getString("postalCode") ?: "",
            city = doc.getString("city") ?: "",
            deliveryInstructions = doc.getString("deliveryInstructions") ?: "",
            isDefault = doc.getBoolean("isDefault") ?: false,
            createdAt = doc.getString("createdAt") ?: "",
            updatedAt = doc.getString("updatedAt") ?: ""
        )
    }

    /**
     * Parses order docs into [CustomerOrder]s through the shared [OrderSnapshotMapper].
     */
    private fun parseOrder(doc: DocumentSnapshot): CustomerOrder =
        OrderSnapshotMapper.parseOrderMap(doc.id, doc.data ?: emptyMap())

    /**
     * Current time as an ISO-8601 UTC string.
     */
    private fun currentIsoTimestamp(): String =
        OrderSnapshotMapper.formatUtcIso(Date())
}
