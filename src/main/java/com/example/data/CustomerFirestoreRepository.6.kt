package com.example.data

import android.content.Context
import com.example.model.SavedAddress
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class CustomerFirestoreRepository(
    private val authRepository: AuthRepository,
    private val databaseProvider: () -> FirebaseFirestore? = { authRepository.getFirestoreIfConfigured() }
) {
    private val context: Context = authRepository.context

    /**
     * Creates or updates an address of the user. The address becomes the default when it asks to
     * be or when the user has no addresses yet; any other default address is then cleared.
     */
    suspend fun saveAddress(user: FirebaseUser, address: SavedAddress, languageCode: String) {
        // Returns without saving when no Firestore instance is configured.
        val db = getDb() ?: return
        val addressesPath = "users/${user.uid}/addresses"
        val addressDocuments = db.collection("users").document(user.uid).collection("addresses")
        val existingAddressesSnapshot = try {
            addressDocuments.get().await()
        } catch (e: Exception) {
            // Cancellation is rethrown unwrapped so coroutine cancellation is not reported as a
            // Firestore listing error.
            if (e is CancellationException) throw e
            throw FirestoreDiagnostics.wrapError(
                throwable = e,
                operation = FirestoreOperationType.LIST,
                documentPath = addressesPath,
                context = context
            )
        }
        val timestamp = currentIsoTimestamp()
        val addressId = address.id.ifBlank { "addr_${System.currentTimeMillis()}" }
        val existingAddressSnapshot = existingAddressesSnapshot.documents.firstOrNull { it.id == addressId }
        // createdAt comes from the stored document first, then the caller's value, then now, so
        // edits keep the original creation time.
        val preservedCreatedAt = existingAddressSnapshot?.getString("createdAt")
            ?.takeIf { it.isNotBlank() }
            ?: address.createdAt.takeIf { it.isNotBlank() }
            ?: timestamp
        // The first address a user saves always becomes the default, even when it does not ask to
        // be.
        val shouldBeDefault = address.isDefault || existingAddressesSnapshot.isEmpty
        if (shouldBeDefault) {
            // Runs before the batch because Firestore's update fails on a missing document, and
            // the batch later updates the user document.
            ensureProfileExistsForUpdate(user, languageCode)
        }
        val batch = db.batch()

        if (shouldBeDefault) {
            // Other defaults are cleared in the same batch, so the commit applies every default
            // change together or none of them.
            existingAddressesSnapshot.documents.forEach { doc ->
                if (doc.id != addressId && doc.getBoolean("isDefault") == true) {
                    batch.update(
                        doc.reference,
                        mapOf(
                            "isDefault" to false,
                            "updatedAt" to timestamp
                        )
                    )
                }
            }
        }

        val newAddressPayload = hashMapOf<String, Any>(
            "id" to addressId,
            "userId" to user.uid,
            "label" to address.label.trim().ifBlank { "Home" },
            "recipientName" to address.recipientName.trim(),
            "street" to address.street.trim(),
            "houseNumber" to address.houseNumber.trim(),
            "postalCode" to address.postalCode.trim(),
            "city" to address.city.trim(),
            "deliveryInstructions" to address.deliveryInstructions.trim(),
            "isDefault" to shouldBeDefault,
            "createdAt" to preservedCreatedAt,
            "updatedAt" to timestamp
        )

        val addressDocument = db.collection("users")
            .document(user.uid)
            .collection("addresses")
            .document(addressId)

        // Merging keeps stored fields that are absent from the payload; a new document is written
        // whole.
        if (existingAddressSnapshot != null) {
            batch.set(
                addressDocument,
                newAddressPayload,
                SetOptions.merge()
            )
        } else {
            batch.set(addressDocument, newAddressPayload)
        }

        if (shouldBeDefault) {
            val userDocument = db.collection("users").document(user.uid)
            batch.update(
                userDocument,
                CustomerProfilePayloads.buildDefaultAddressUpdate(addressId, timestamp)
            )
        }

        try {
            batch.commit().await()
        } catch (e: Exception) {
            // Rethrown unwrapped so cancellation still propagates instead of being reported as a
            // write failure.
            if (e is CancellationException) throw e
            val docPath = "users/${user.uid}/addresses/$addressId"
            throw FirestoreDiagnostics.wrapError(
                throwable = e,
                operation = if (existingAddressSnapshot != null) {
                    FirestoreOperationType.UPDATE
                } else {
                    FirestoreOperationType.CREATE
                },
                documentPath = docPath,
                context = context
            )
        }
    }

}
