package com.example.data

import android.content.Context
import com.example.model.NotificationPreferences
import com.example.notifications.GacNotificationManager
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.SetOptions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class CustomerFirestoreRepository(
    private val context: Context,
) {
    /**
     * Creates the customer's profile document, or merges fresh values into the existing one,
     * then syncs the notification token.
     */
    suspend fun ensureCustomerProfile(
        user: FirebaseUser,
        firstNameOverride: String? = null,
        lastNameOverride: String? = null,
        phoneOverride: String? = null,
        languageCode: String? = null,
    ) {
        val db = getDb() ?: return
        val uid = user.uid
        val path = "users/$uid"
        
        val docRef = db.collection("users").document(uid)
        val snapshot = try {
            docRef.get().await()
        } catch (e: CancellationException) {
            // Cancellation is rethrown unwrapped so the coroutine stops normally instead of
            // surfacing as a Firestore read error.
            throw e
        } catch (e: Exception) {
            throw FirestoreDiagnostics.wrapError(e, FirestoreOperationType.GET, path, context)
        }
        
        val existing = if (snapshot.exists()) parseCustomerProfile(snapshot) else null
        val now = currentIsoTimestamp()
        
        val rawName = (user.displayName ?: "").trim()
        val nameParts = if (rawName.isNotEmpty()) rawName.split(Regex("\\s+")) else emptyList()
        // Explicit override first, then the stored value, then the auth display name (or e-mail).
        val firstName = firstNameOverride?.trim()?.takeIf { it.isNotEmpty() }
            ?: existing?.firstName?.takeIf { it.isNotEmpty() }
            ?: nameParts.firstOrNull()
            ?: user.email?.substringBefore("@")
            ?: ""
        // Example: display name "Ada  King Lovelace" splits on runs of whitespace, giving first
        // "Ada" and last "King Lovelace".
        val lastName = lastNameOverride?.trim()?.takeIf { it.isNotEmpty() }
            ?: existing?.lastName?.takeIf { it.isNotEmpty() }
            ?: nameParts.drop(1).joinToString(" ")
        val displayNameComputed = listOf(firstName, lastName)
            .filter { it.isNotEmpty() }
            .joinToString(" ")
            .ifBlank { user.displayName ?: user.email ?: "Customer" }

        // A stored phone wins over the auth number even when it is empty.
        val phone = phoneOverride?.trim()?.takeIf { it.isNotEmpty() }
            ?: existing?.phone
            ?: user.phoneNumber
            ?: ""

        val rawProviders = user.providerData.map { it.providerId }
        // Example: ["firebase", "google.com", "google.com"] becomes ["google.com"].
        val providers = rawProviders
            .filter { it != "firebase" && it.isNotBlank() }
            .distinct()

        val prefs = existing?.notificationPreferences ?: NotificationPreferences()
        // A blank stored createdAt counts as missing and is replaced by now.
        val createdAt = existing?.createdAt?.takeIf { it.isNotBlank() } ?: now
        
        // A stored language always wins; languageCode only fills it when none is stored, and both
        // may be null.
        val normalizedLang = existing?.preferredLanguage ?: languageCode

        val fullPayload = CustomerProfilePayloads.buildCreateProfilePayload(
            uid = uid,
            firstName = firstName,
            lastName = lastName,
            displayName = displayNameComputed,
            email = user.email ?: existing?.email ?: "",
            emailVerified = user.isEmailVerified,
            phone = phone,
            providers = providers,
            prefs = prefs,
            preferredLanguage = normalizedLang,
            createdAt = createdAt,
            now = now,
            photoUrl = user.photoUrl?.toString() ?: existing?.photoUrl,
            defaultAddressId = existing?.defaultAddressId,
        )

        val opType = if (snapshot.exists()) FirestoreOperationType.UPDATE else FirestoreOperationType.CREATE
        try {
            if (snapshot.exists()) {
                // Merge keeps stored fields that the payload does not carry. A new document is
                // written whole.
                docRef.set(fullPayload, SetOptions.merge()).await()
            } else {
                docRef.set(fullPayload).await()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw FirestoreDiagnostics.wrapError(e, opType, path, context)
        }
        
        // Reached only after the write succeeds, since write failures throw.
        GacNotificationManager.syncCurrentTokenWithFirestore(
            context = context,
            notificationPreferences = prefs,
        )
    }
}
