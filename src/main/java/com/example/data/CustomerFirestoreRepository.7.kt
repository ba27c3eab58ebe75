package com.example.data

import android.content.Context
import com.google.firebase.auth.FirebaseUser
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

// Firestore writes for a customer's addresses and the deletion of a customer's stored data.
class CustomerFirestoreRepository(private val context: Context) {

    suspend fun setDefaultAddress(user: FirebaseUser, addressId: String, languageCode: String) {
        // With no database, nothing is written and the call returns normally.
        val db = getDb() ?: return
        val uid = user.uid
        val addressesPath = "users/$uid/addresses"
        // Batch updates fail on a missing document, so the profile must exist before the commit
        // below.
        ensureProfileExistsForUpdate(user, languageCode)
        val addrCollection = db.collection("users").document(uid).collection("addresses")
        val snapshot = try {
            addrCollection.get().await()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw FirestoreDiagnostics.wrapError(error, FirestoreOperationType.LIST, addressesPath, context)
        }
        // One timestamp is shared, so every address and the profile get the same updatedAt.
        val now = currentIsoTimestamp()
        val batch = db.batch()
        // Only the chosen address keeps the default flag.
        snapshot.documents.forEach { doc ->
            batch.update(
                doc.reference,
                mapOf(
                    "isDefault" to (doc.id == addressId),
                    "updatedAt" to now,
                ),
            )
        }
        // In the same batch, so the address flags and the profile change together or not at all.
        batch.update(
            db.collection("users").document(uid),
            CustomerProfilePayloads.buildDefaultAddressUpdate(addressId, now),
        )
        try {
            batch.commit().await()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw FirestoreDiagnostics.wrapError(error, FirestoreOperationType.UPDATE, "$addressesPath/$addressId", context)
        }
    }

    suspend fun deleteAddress(uid: String, addressId: String) {
        val db = getDb() ?: return
        val path = "users/$uid/addresses/$addressId"
        try {
            db.collection("users").document(uid)
                .collection("addresses").document(addressId)
                .delete().await()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw FirestoreDiagnostics.wrapError(error, FirestoreOperationType.DELETE, path, context)
        }
    }

    suspend fun deleteCustomerFirestoreData(uid: String) {
        val db = getDb() ?: return

        val addrSnapshot = try {
            db.collection("users").document(uid).collection("addresses").get().await()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw FirestoreDiagnostics.wrapError(error, FirestoreOperationType.LIST, "users/$uid/addresses", context)
        }
        // Device tokens sit outside the user's document and are found by their userId field.
        val tokenSnapshot = try {
            db.collection("deviceTokens")
                .whereEqualTo("userId", uid)
                .get()
                .await()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw FirestoreDiagnostics.wrapError(error, FirestoreOperationType.LIST, "deviceTokens?userId=$uid", context)
        }

        val batch = db.batch()
        addrSnapshot.documents.forEach { doc ->
            batch.delete(doc.reference)
        }
        tokenSnapshot.documents.forEach { doc ->
            batch.delete(doc.reference)
        }
        // The profile is deleted in the same atomic commit as its addresses and tokens.
        batch.delete(db.collection("users").document(uid))

        try {
            batch.commit().await()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw FirestoreDiagnostics.wrapError(error, FirestoreOperationType.DELETE, "users/$uid", context)
        }
    }
}
