package com.example.data

import android.content.Context
import com.example.model.NotificationPreferences
import com.example.notifications.GacNotificationManager
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class CustomerFirestoreRepository(private val context: Context) {

    // Creates the customer profile first when the user document does not exist yet.
    private suspend fun ensureProfileExistsForUpdate(
        user: FirebaseUser,
        languageCode: String = "nl"
    ) {
        // With no database instance this returns without reading or creating anything.
        val database: FirebaseFirestore = getDb() ?: return
        val path = "users/${user.uid}"
        val docRef = database.collection("users").document(user.uid)
        // Cancellation is caught first and rethrown as is, so a cancelled coroutine stops as
        // cancelled instead of being reported as a failed Firestore read.
        val snapshot = try {
            docRef.get().await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw FirestoreDiagnostics.wrapError(e, FirestoreOperationType.GET, path, context)
        }
        if (!snapshot.exists()) {
            ensureCustomerProfile(user, languageCode = languageCode)
        }
    }

    suspend fun updateProfileDetails(
        user: FirebaseUser,
        firstName: String,
        lastName: String,
        phone: String,
        languageCode: String = "nl"
    ) {
        // Returns silently when no database is available, so callers get no error and nothing is
        // written.
        val database = getDb() ?: return
        // Firestore update() fails on a missing document, so the profile is created first and the
        // partial payload below has something to merge into.
        ensureProfileExistsForUpdate(user, languageCode)
        val path = "users/${user.uid}"
        val payload = CustomerProfilePayloads.buildProfileDetailsUpdate(
            firstName = firstName,
            lastName = lastName,
            phone = phone,
            timestamp = currentIsoTimestamp()
        )
        try {
            database.collection("users")
                .document(user.uid)
                .update(payload)
                .await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw FirestoreDiagnostics.wrapError(e, FirestoreOperationType.UPDATE, path, context)
        }
    }

    suspend fun updateNotificationPreferences(
        user: FirebaseUser,
        prefs: NotificationPreferences,
        languageCode: String = "nl"
    ) {
        val database = getDb() ?: return
        ensureProfileExistsForUpdate(user, languageCode)
        val path = "users/${user.uid}"
        val payload = CustomerProfilePayloads.buildNotificationPreferencesUpdate(
            prefs = prefs,
            timestamp = currentIsoTimestamp()
        )
        // A failed write throws here, before the token sync below, so the push token is only
        // synced with preferences that were stored.
        try {
            database.collection("users")
                .document(user.uid)
                .update(payload)
                .await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw FirestoreDiagnostics.wrapError(e, FirestoreOperationType.UPDATE, path, context)
        }
        // Sync the current push token with the updated preferences
        GacNotificationManager.syncCurrentTokenWithFirestore(context, prefs)
    }

}
