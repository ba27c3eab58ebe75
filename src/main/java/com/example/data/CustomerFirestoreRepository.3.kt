package com.example.data

import android.content.Context
import android.util.Log
import com.example.model.CatalogSyncState
import com.example.model.CustomerOrder
import com.example.model.CustomerUserProfile
import com.example.model.SavedAddress
import com.example.notifications.GacNotificationManager
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import kotlinx.coroutines.flow.MutableStateFlow

class CustomerFirestoreRepository(private val context: Context) {
    companion object {
        private const val TAG = "CustomerFirestoreRepo"
    }

    private val _profile = MutableStateFlow<CustomerUserProfile?>(null)
    private val _addresses = MutableStateFlow<List<SavedAddress>>(emptyList())
    private val _orders = MutableStateFlow<List<CustomerOrder>>(emptyList())
    private val _ordersLoading = MutableStateFlow(false)
    private val _ordersError = MutableStateFlow<FirestoreDiagnosticException?>(null)

    private fun markCatalogRefreshed(state: CatalogSyncState): CatalogSyncState {
        return state.copy(
            lastRefreshSucceeded = true,
            lastRefreshErrorMessage = null
        )
    }

    private fun markCatalogRefreshFailed(
        error: Exception,
        currentState: CatalogSyncState
    ): CatalogSyncState {
        return currentState.copy(
            isFallback = false,
            lastRefreshSucceeded = false,
            lastRefreshErrorMessage = error.localizedMessage ?: "Failed to refresh live menu."
        )
    }

    private var profileListener: ListenerRegistration? = null
    private var addressesListener: ListenerRegistration? = null
    private var ordersListener: ListenerRegistration? = null

    private var activeUserUid: String? = null
    private var usingFallbackOrdersQuery: Boolean = false

    fun startUserListeners(user: FirebaseUser?, forceRestart: Boolean = false) {
        // A blank uid is treated the same as no signed-in user.
        val uid = user?.uid?.takeIf { it.isNotBlank() }
        if (uid == null) {
            stopUserListeners()
            _profile.value = null
            _addresses.value = emptyList()
            _orders.value = emptyList()
            _ordersLoading.value = false
            _ordersError.value = null
            return
        }

        // Same user with all three listeners attached means nothing to do, unless forceRestart is
        // set.
        if (!forceRestart && activeUserUid == uid && profileListener != null && addressesListener != null && ordersListener != null) {
            return
        }

        stopUserListeners()
        val db = getDb() ?: return
        activeUserUid = uid

        // Customer profile listener
        val profilePath = "users/$uid"
        profileListener = db.collection("users").document(uid).addSnapshotListener { snap, err ->
            if (err != null) {
                // Errors from a previous user's listener are ignored.
                if (activeUserUid != uid) return@addSnapshotListener
                val wrapped = FirestoreDiagnostics.wrapError(err, FirestoreOperationType.GET, profilePath, context)
                recordListenerError("profile", wrapped)
                return@addSnapshotListener
            }
            clearListenerError("profile")
            if (snap != null && snap.exists()) {
                val parsedProfile = parseCustomerProfile(snap)
                _profile.value = parsedProfile
                GacNotificationManager.syncCurrentTokenWithFirestore(
                    context,
                    parsedProfile.notificationPreferences
                )
            }
        }

        // Addresses listener
        val addressesPath = "users/$uid/addresses"
        addressesListener = db.collection("users").document(uid).collection("addresses").addSnapshotListener { snap, err ->
            if (err != null) {
                if (activeUserUid != uid) return@addSnapshotListener
                val wrapped = FirestoreDiagnostics.wrapError(err, FirestoreOperationType.LIST, addressesPath, context)
                recordListenerError("addresses", wrapped)
                return@addSnapshotListener
            }
            clearListenerError("addresses")
            if (snap != null) {
                // sortedByDescending is stable, so default addresses come first and the rest keep
                // snapshot order.
                _addresses.value = snap.documents.mapNotNull { parseSavedAddress(it, uid) }
                    .sortedByDescending { it.isDefault }
            }
        }

        attachOrdersListener(uid, preferIndexedQuery = true)
    }

    fun ensureOrdersListenerActive(user: FirebaseUser?) {
        val uid = user?.uid?.takeIf { it.isNotBlank() } ?: return
        if (activeUserUid != uid) {
            startUserListeners(user, forceRestart = true)
            return
        }
        if (ordersListener == null || _ordersError.value != null) {
            // This keeps whichever query variant last worked, so a known missing index is not hit
            // again.
            attachOrdersListener(uid, preferIndexedQuery = !usingFallbackOrdersQuery)
        }
    }

    /**
     * Resets the fallback query state and re-subscribes to the user's orders.
     */
    fun retryOrdersSubscription(user: FirebaseUser?) {
        val uid = user?.uid?.takeIf { it.isNotBlank() } ?: return
        // Clearing the flag makes the next attach try the indexed query again instead of staying
        // on the fallback.
        usingFallbackOrdersQuery = false
        if (activeUserUid != uid) {
            startUserListeners(user, forceRestart = true)
        } else {
            attachOrdersListener(uid, preferIndexedQuery = true)
        }
    }

    private fun attachOrdersListener(uid: String, preferIndexedQuery: Boolean) {
        val db = getDb() ?: return
        ordersListener?.remove()
        ordersListener = null

        _ordersLoading.value = true
        _ordersError.value = null
        clearListenerError("orders")

        // This string only labels diagnostics and logs. It is not a Firestore path.
        val ordersPath = "orders?customer.userId=$uid"
        val query = if (preferIndexedQuery) {
            db.collection("orders")
                .whereEqualTo("customer.userId", uid)
                .orderBy("createdAt", Query.Direction.DESCENDING)
        } else {
            db.collection("orders")
                .whereEqualTo("customer.userId", uid)
        }

        // Callbacks from a listener attached for an earlier user are dropped, so a user switch
        // cannot leak stale orders or errors into the current state.
        ordersListener = query.addSnapshotListener { snap, err ->
            if (activeUserUid != uid) return@addSnapshotListener
            if (err != null) {
                val missingIndex = err.code == FirebaseFirestoreException.Code.FAILED_PRECONDITION
                // FAILED_PRECONDITION on the ordered query is taken as a missing composite index.
                // The listener re-attaches once without orderBy, and the fallback never retries
                // itself because preferIndexedQuery is then false.
                if (preferIndexedQuery && missingIndex) {
                    Log.w(TAG, "Composite index unavailable for $ordersPath; falling back to client-sorted live orders listener.", err)
                    usingFallbackOrdersQuery = true
                    attachOrdersListener(uid, preferIndexedQuery = false)
                    return@addSnapshotListener
                }

                // On any other error the listener is detached and the error kept, so
                // ensureOrdersListenerActive sees a null listener or a non-null error and
                // re-attaches.
                ordersListener?.remove()
                ordersListener = null
                _ordersLoading.value = false
                val wrapped = FirestoreDiagnostics.wrapError(err, FirestoreOperationType.LIST, ordersPath, context)
                _ordersError.value = wrapped
                recordListenerError("orders", wrapped)
                return@addSnapshotListener
            }

            _ordersLoading.value = false
            _ordersError.value = null
            clearListenerError("orders")

            if (snap != null) {
                // An order that fails to parse is logged and skipped, and the remaining orders are
                // still published.
                val orders = snap.documents
                    .mapNotNull { doc ->
                        runCatching { parseOrder(doc) }
                            .onFailure { err -> Log.w(TAG, "Failed to parse order document ${doc.id}", err) }
                            .getOrNull()
                    }
                // Sorting happens here because the fallback query has no server-side ordering.
                _orders.value = OrderSnapshotMapper.sortOrdersNewestFirst(orders)
            }
        }
    }
}
