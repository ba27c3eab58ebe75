/*
 * Keeps a customer's Firestore data in step with the app. Snapshot listeners on products,
 * categories, add-ons, active promotions and the store settings push parsed data into
 * CatalogCacheStore, OrderRepository and this class's flows. Per-user listeners on the profile,
 * saved addresses and orders feed the profile, addresses and orders flows. activeUserUid marks
 * whose listeners are live, so late error and order callbacks for another user are dropped, and
 * each start method removes the old registrations before attaching new ones. Suspend methods write
 * profiles, addresses and orders, wrap Firestore failures with FirestoreDiagnostics and rethrow
 * cancellation. placeOrder refreshes the catalog, validates the cart, writes the order and then
 * makes sure the orders listener is running.
 */
package com.example.data

import android.content.Context
import android.util.Log
import com.example.model.AddonKind
import com.example.model.AvailabilityStatus
import com.example.model.CartItem
import com.example.model.CartValidationIssueCode
import com.example.model.CartValidationResult
import com.example.model.CustomerOrder
import com.example.model.CustomerOrderItem
import com.example.model.CustomerPromotion
import com.example.model.CustomerUserProfile
import com.example.model.DiningOption
import com.example.model.DynamicCategoryItem
import com.example.model.NotificationPreferences
import com.example.model.OrderStatus
import com.example.model.PaymentMethod
import com.example.model.PaymentStatus
import com.example.model.ProductAddonMode
import com.example.model.ProductCategory
import com.example.model.ProductItem
import com.example.model.SauceExtraItem
import com.example.model.SavedAddress
import com.example.model.StoreCheckoutConfig
import com.example.notifications.GacNotificationManager
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Source
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Each instance owns its own listener registrations and flows. context is used for Firebase
 * initialization, for the catalog cache and for error wrapping. context and httpClient are
 * internal rather than private, so code in the same module that is handed this repository can
 * reach them.
 */
class CustomerFirestoreRepository(internal val context: Context) {

    companion object {
        private const val TAG = "CustomerFirestoreRepo"
    }

    /**
     * Returns the default Firestore instance only when at least one FirebaseApp exists. On first
     * use it initializes the default app from the application context. Any exception from
     * initialization is swallowed, and the second getApps check then yields null. Callers either
     * return early on null or, in placeOrder, throw.
     */
    private fun getDb(): FirebaseFirestore? {
        val apps = FirebaseApp.getApps(context)
        if (apps.isEmpty()) {
            try {
                FirebaseApp.initializeApp(context.applicationContext)
            } catch (e: Throwable) {
                // Initialization failure leaves the app list empty; handled below
            }
        }
        // Read again because initializeApp may have failed; an empty list here means
        // initialization did not succeed.
        val finalApps = FirebaseApp.getApps(context)
        return if (finalApps.isNotEmpty()) FirebaseFirestore.getInstance() else null
    }

    /**
     * Created once per repository instance and shared by everything that uses this repository.
     */
    internal val httpClient = OkHttpClient()

    // Flow of user profiles and addresses
    private val _profile = MutableStateFlow<CustomerUserProfile?>(null)
    val profile: StateFlow<CustomerUserProfile?> = _profile.asStateFlow()

    /**
     * Written by the addresses listener with the default address sorted first, and emptied only
     * when startUserListeners gets no usable uid.
     */
    private val _addresses = MutableStateFlow<List<SavedAddress>>(emptyList())
    val addresses: StateFlow<List<SavedAddress>> = _addresses.asStateFlow()

    // Orders collections & loading status
    private val _orders = MutableStateFlow<List<CustomerOrder>>(emptyList())
    val orders: StateFlow<List<CustomerOrder>> = _orders.asStateFlow()

    /**
     * True from the moment attachOrdersListener runs until its first callback, success or error,
     * and reset by stopUserListeners.
     */
    private val _ordersLoading = MutableStateFlow(false)
    val ordersLoading: StateFlow<Boolean> = _ordersLoading.asStateFlow()

    /**
     * Set only when the orders listener hits an error it cannot recover from. It is cleared on
     * reattach, on a successful snapshot or on stop. ensureOrdersListenerActive treats a non-null
     * value as a reason to reattach.
     */
    private val _ordersError = MutableStateFlow<FirestoreDiagnosticException?>(null)
    val ordersError: StateFlow<FirestoreDiagnosticException?> = _ordersError.asStateFlow()

    // Active promotions list collection
    private val _promotions = MutableStateFlow<List<CustomerPromotion>>(emptyList())
    /**
     * Replaced only by the promotions listener; refreshCatalogFromServer does not read promotions.
     */
    val promotions: StateFlow<List<CustomerPromotion>> = _promotions.asStateFlow()

    // Store checkout configuration
    private val _storeConfig = MutableStateFlow(StoreCheckoutConfig())
    /**
     * Holds the StoreCheckoutConfig defaults until the first settings snapshot or server refresh.
     * placeOrder reads ordersOpen and deliveryFee from it.
     */
    val storeConfig: StateFlow<StoreCheckoutConfig> = _storeConfig.asStateFlow()

    /**
     * Keeps the latest error per listener source key ("profile", "addresses" or "orders"). Every
     * access goes through a synchronized block on this map. mutableMapOf keeps insertion order, so
     * the published error belongs to the earliest source that is still failing.
     */
    private val listenerErrorsBySource = mutableMapOf<String, FirestoreDiagnosticException>()
    private val _listenerError = MutableStateFlow<FirestoreDiagnosticException?>(null)
    val listenerError: StateFlow<FirestoreDiagnosticException?> = _listenerError.asStateFlow()

    /**
     * Overwrites any earlier error for the source and republishes. For example, if "addresses"
     * fails and then "orders" fails, listenerError stays the addresses error. It switches to the
     * orders error once clearListenerError("addresses") runs.
     */
    private fun recordListenerError(source: String, e: FirestoreDiagnosticException) {
        synchronized(listenerErrorsBySource) {
            listenerErrorsBySource[source] = e
            _listenerError.value = listenerErrorsBySource.values.firstOrNull()
        }
    }

    /**
     * Republishes only when the source actually had a recorded error, so a healthy listener's
     * snapshots leave the flow alone.
     */
    private fun clearListenerError(source: String) {
        synchronized(listenerErrorsBySource) {
            if (listenerErrorsBySource.remove(source) != null) {
                _listenerError.value = listenerErrorsBySource.values.firstOrNull()
            }
        }
    }

    /**
     * Called from stopUserListeners, so signing out or switching users never carries a previous
     * user's listener errors over.
     */
    fun clearAllListenerErrors() {
        synchronized(listenerErrorsBySource) {
            listenerErrorsBySource.clear()
            _listenerError.value = null
        }
    }

    // Active registration objects to clean up
    private var ordersListener: ListenerRegistration? = null
    /**
     * These registrations are kept so the stop methods can remove them. A null field means that
     * listener is not attached, which startUserListeners, ensureOrdersListenerActive and
     * refreshCatalogFromServer test for.
     */
    private var profileListener: ListenerRegistration? = null
    private var addressesListener: ListenerRegistration? = null
    private var promosListener: ListenerRegistration? = null
    private var productsListener: ListenerRegistration? = null
    private var categoriesListener: ListenerRegistration? = null
    private var saucesListener: ListenerRegistration? = null
    private var settingsListener: ListenerRegistration? = null
    /**
     * Holds the uid whose listeners are currently attached, and is null after stopUserListeners.
     * Error callbacks and every orders callback compare against it, and return early for a user
     * who is no longer active.
     */
    private var activeUserUid: String? = null
    /**
     * Set when the indexed orders query failed with FAILED_PRECONDITION. While it is set,
     * ensureOrdersListenerActive reattaches the unsorted query directly. retryOrdersSubscription
     * and stopUserListeners reset it to false.
     */
    private var usingFallbackOrdersQuery = false

    /**
     * First seeds OrderRepository from the on-disk cache when no live catalog has arrived yet, so
     * menu data exists while the listeners connect. Then it restarts the five public listeners.
     * Each listener callback acts on its own, so their arrival order does not matter.
     */
    fun startPublicCatalogListeners() {
        if (!OrderRepository.hasLiveCatalog.value) {
            CatalogCacheStore.loadCategories(context)?.let {
                OrderRepository.updateLiveCategories(it)
            }
            CatalogCacheStore.loadAddons(context)?.let {
                OrderRepository.updateLiveSaucesAndExtras(it)
            }
            // An empty cached product list is skipped, so it cannot replace products
            // OrderRepository already holds. The second argument is false here but true wherever
            // server snapshots are published.
            CatalogCacheStore.loadProducts(context)?.takeIf { it.isNotEmpty() }?.let {
                OrderRepository.updateLiveProducts(it, false)
            }
        }

        // Without Firestore, the cached catalog seeded above stays in use, and the sync state
        // clears isLoading and reports an error message.
        val db = getDb() ?: run {
            OrderRepository.updateCatalogSyncState {
                it.copy(
                    isLoading = false,
                    errorMessage = "Unable to connect to live menu service."
                )
            }
            return
        }

        // Removing the old registrations first keeps repeated calls from stacking duplicate
        // listeners on the same collections.
        stopPublicCatalogListeners()
        // isLoading is shown only when no live catalog exists yet. With a catalog already present,
        // the listeners update it without a loading state.
        OrderRepository.updateCatalogSyncState {
            it.copy(
                isLoading = !OrderRepository.hasLiveCatalog.value,
                errorMessage = null
            )
        }

        // Only the products listener reports failures into the catalog sync state. The categories,
        // promotions and settings listeners pass errors to FirestoreDiagnostics and keep their
        // last published values.
        productsListener = db.collection("products").addSnapshotListener { snap, err ->
            if (err != null) {
                FirestoreDiagnostics.handleFirestoreError(err, FirestoreOperationType.LIST, "products", context)
                OrderRepository.updateCatalogSyncState {
                    it.copy(
                        isLoading = false,
                        errorMessage = err.localizedMessage ?: "Failed to load live menu."
                    )
                }
                return@addSnapshotListener
            }
            if (snap == null) return@addSnapshotListener
            // Documents that parseProductItem rejects, because they have no numeric basePrice or
            // no name in either language, are dropped rather than failing the snapshot. The parsed
            // list is cached before it is published.
            val parsed = snap.documents.mapNotNull { parseProductItem(it) }
            CatalogCacheStore.saveProducts(context, parsed)
            OrderRepository.updateLiveProducts(parsed, true)
        }

        categoriesListener = db.collection("categories").addSnapshotListener { snap, err ->
            if (err != null) {
                FirestoreDiagnostics.handleFirestoreError(err, FirestoreOperationType.LIST, "categories", context)
                return@addSnapshotListener
            }
            if (snap == null) return@addSnapshotListener
            // Same pattern as products: rejected documents are dropped, and the result is cached
            // and then handed to OrderRepository.
            val parsed = snap.documents.mapNotNull { parseCategoryItem(it) }
            CatalogCacheStore.saveCategories(context, parsed)
            OrderRepository.updateLiveCategories(parsed)
        }

        // Add-ons go through a separate helper because refreshCatalogFromServer may need to
        // reattach this listener after it has removed itself.
        attachSaucesListener(db)

        // Only documents with active == true are delivered. The flow is replaced as a whole on
        // each snapshot, so a promotion switched to inactive drops out of the list.
        promosListener = db.collection("promotions")
            .whereEqualTo("active", true)
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    FirestoreDiagnostics.handleFirestoreError(err, FirestoreOperationType.LIST, "promotions?active=true", context)
                    return@addSnapshotListener
                }
                if (snap == null) return@addSnapshotListener
                _promotions.value = snap.documents.mapNotNull { parsePromotion(it) }
            }

        // A missing settings/store document yields StoreCheckoutConfig.fromFirestoreMap(null)
        // instead of keeping the previous config.
        settingsListener = db.collection("settings").document("store").addSnapshotListener { snap, err ->
            if (err != null) {
                FirestoreDiagnostics.handleFirestoreError(err, FirestoreOperationType.GET, "settings/store", context)
                return@addSnapshotListener
            }
            val map = if (snap != null && snap.exists()) snap.data else null
            _storeConfig.value = StoreCheckoutConfig.fromFirestoreMap(map)
        }
    }

    /**
     * Listens to the sauces and extras collection; on any error the listener detaches itself
     * and the cached add-ons stay in use.
     */
    private fun attachSaucesListener(db: FirebaseFirestore) {
        // Removing any earlier registration first keeps a single add-ons listener attached.
        saucesListener?.remove()
        saucesListener = null
        saucesListener = db.collection("saucesAndExtras")
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    // The listener detaches on its first error, so it stops receiving further
                    // updates. A null saucesListener is the signal refreshCatalogFromServer uses
                    // to attach it again after a later successful read.
                    saucesListener?.remove()
                    saucesListener = null
                    if (err.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                        Log.w(
                            TAG,
                            "saucesAndExtras read denied by live Firestore rules " +
                                "(deploy backend/firestore.rules to enable live sauces & extras); " +
                                "continuing with cached/default add-ons."
                        )
                    } else {
                        Log.w(TAG, "saucesAndExtras listener error (${err.code}); continuing with cached add-ons.", err)
                    }
                    return@addSnapshotListener
                }
                if (snap == null) return@addSnapshotListener
                val parsed = snap.documents.mapNotNull { parseSauceExtraItem(it) }
                CatalogCacheStore.saveAddons(context, parsed)
                OrderRepository.updateLiveSaucesAndExtras(parsed)
            }
    }

    /**
     * Makes one-shot reads of products, categories, add-ons and the store settings. Each section
     * handles failures differently. A products failure skips everything after it and is reported
     * through updateCatalogSyncState. Categories and settings failures are swallowed, and add-on
     * failures are logged. CancellationException is rethrown so coroutine cancellation still
     * propagates.
     */
    suspend fun refreshCatalogFromServer(showRefreshingState: Boolean) {
        val firestore = getDb() ?: return
        if (showRefreshingState) {
            OrderRepository.updateCatalogSyncState { it.copy(isRefreshing = true) }
        }
        try {
            // Prefer a server read; fall back to the default source when it fails.
            val productsSnap = runCatching {
                firestore.collection("products").get(Source.SERVER).await()
            }.getOrElse {
                firestore.collection("products").get().await()
            }
            val liveProducts = productsSnap.documents.mapNotNull { parseProductItem(it) }
            CatalogCacheStore.saveProducts(context, liveProducts)
            OrderRepository.updateLiveProducts(liveProducts, true)

            // Categories are optional here: any failure in this block, including the fallback
            // read, is swallowed and the existing categories stay.
            runCatching {
                val categoriesSnap = runCatching {
                    firestore.collection("categories").get(Source.SERVER).await()
                }.getOrElse {
                    firestore.collection("categories").get().await()
                }
                val liveCategories = categoriesSnap.documents.mapNotNull { parseCategoryItem(it) }
                CatalogCacheStore.saveCategories(context, liveCategories)
                OrderRepository.updateLiveCategories(liveCategories)
            }

            try {
                // Unlike the other sections, PERMISSION_DENIED skips the fallback read and goes
                // straight to the logging catch below. Other Firestore errors retry with the
                // default source.
                val addonsSnap = try {
                    firestore.collection("saucesAndExtras").get(Source.SERVER).await()
                } catch (e: FirebaseFirestoreException) {
                    if (e.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                        throw e
                    }
                    firestore.collection("saucesAndExtras").get().await()
                }
                val liveAddons = addonsSnap.documents.mapNotNull { parseSauceExtraItem(it) }
                CatalogCacheStore.saveAddons(context, liveAddons)
                OrderRepository.updateLiveSaucesAndExtras(liveAddons)
                // After a successful read, a listener that detached itself on an earlier error is
                // attached again.
                if (saucesListener == null) {
                    attachSaucesListener(firestore)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: FirebaseFirestoreException) {
                if (e.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                    Log.w(
                        TAG,
                        "saucesAndExtras refresh skipped due to Firestore rules (deploy backend/firestore.rules to enable live sauces & extras).",
                    )
                } else {
                    Log.w(
                        TAG,
                        "saucesAndExtras refresh failed (${e.code}); keeping cached add-ons.",
                        e,
                    )
                }
            } catch (e: Exception) {
                Log.w(TAG, "saucesAndExtras refresh failed; keeping cached add-ons.", e)
            }

            // If the settings read fails, the previous config stays in place. placeOrder reads
            // _storeConfig right after this method returns.
            runCatching {
                val storeSnap = runCatching {
                    firestore.collection("settings").document("store").get(Source.SERVER).await()
                }.getOrElse {
                    firestore.collection("settings").document("store").get().await()
                }
                _storeConfig.value = StoreCheckoutConfig.fromFirestoreMap(
                    if (storeSnap.exists()) storeSnap.data else null,
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Reached when both products reads fail, or when caching or publishing them throws.
            // isRefreshing is cleared and the exception message is published.
            OrderRepository.updateCatalogSyncState { it.copy(isRefreshing = false, errorMessage = e.message) }
        }
    }

    /**
     * A missing or blank uid counts as signed out: listeners are removed and every user flow is
     * reset to empty. For the same uid, with all three listeners attached, the call does nothing
     * unless forceRestart is set.
     */
    fun startUserListeners(user: FirebaseUser?, forceRestart: Boolean = false) {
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

        // For example, a second call for uid "u1" while profile, addresses and orders listeners
        // are all non-null returns here. If the orders listener had been removed after an error,
        // the call restarts everything.
        if (!forceRestart && activeUserUid == uid && profileListener != null && addressesListener != null && ordersListener != null) {
            return
        }

        stopUserListeners()
        // If Firestore is unavailable, activeUserUid stays null after stopUserListeners. A later
        // ensureOrdersListenerActive call then takes the full-restart path.
        val db = getDb() ?: return
        // Set before attaching, so callbacks for this uid pass their activeUserUid checks.
        activeUserUid = uid

        // Customer profile listener
        val profilePath = "users/$uid"
        profileListener = db.collection("users").document(uid).addSnapshotListener { snap, err ->
            if (err != null) {
                // Errors that arrive after a sign-out or a user switch are dropped, so they cannot
                // overwrite the new user's error state.
                if (activeUserUid != uid) return@addSnapshotListener
                val wrapped = FirestoreDiagnostics.wrapError(err, FirestoreOperationType.GET, profilePath, context)
                recordListenerError("profile", wrapped)
                return@addSnapshotListener
            }
            // Any successful callback clears this source's error, even one for a missing document.
            // A missing document leaves the previous profile value in the flow.
            clearListenerError("profile")
            if (snap != null && snap.exists()) {
                val parsedProfile = parseCustomerProfile(snap)
                _profile.value = parsedProfile
                // The push token is synced on every profile snapshot, using the notification
                // preferences just read.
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
                // sortedByDescending on a Boolean puts true first, so the default address leads.
                // The sort is stable, so the remaining addresses keep their snapshot order.
                // parseSavedAddress never returns null, so no document is dropped here.
                _addresses.value = snap.documents.mapNotNull { parseSavedAddress(it, uid) }
                    .sortedByDescending { it.isDefault }
            }
        }

        // Orders start with the indexed, server-sorted query; attachOrdersListener switches itself
        // to the unsorted query if the index is missing.
        attachOrdersListener(uid, preferIndexedQuery = true)
    }

    /**
     * Recovers the orders subscription. A different or missing active uid triggers a full restart.
     * Otherwise the orders listener is reattached only when it is absent or in error, and it keeps
     * the query shape last chosen, so a user already on the fallback query is not sent back to the
     * indexed one.
     */
    fun ensureOrdersListenerActive(user: FirebaseUser?) {
        val uid = user?.uid?.takeIf { it.isNotBlank() } ?: return
        if (activeUserUid != uid) {
            startUserListeners(user, forceRestart = true)
            return
        }
        if (ordersListener == null || _ordersError.value != null) {
            attachOrdersListener(uid, preferIndexedQuery = !usingFallbackOrdersQuery)
        }
    }

    /**
     * Resets the fallback query state and re-subscribes to the user's orders.
     */
    fun retryOrdersSubscription(user: FirebaseUser?) {
        val uid = user?.uid?.takeIf { it.isNotBlank() } ?: return
        // Clearing the flag first means the indexed query is tried again. If the index is still
        // missing, attachOrdersListener falls back once more.
        usingFallbackOrdersQuery = false
        if (activeUserUid != uid) {
            startUserListeners(user, forceRestart = true)
        } else {
            attachOrdersListener(uid, preferIndexedQuery = true)
        }
    }

    /**
     * Replaces the orders registration and puts the flows into their loading state before the
     * first callback arrives. preferIndexedQuery chooses between the server-sorted query and the
     * unsorted fallback.
     */
    private fun attachOrdersListener(uid: String, preferIndexedQuery: Boolean) {
        val db = getDb() ?: return
        ordersListener?.remove()
        ordersListener = null

        _ordersLoading.value = true
        _ordersError.value = null
        clearListenerError("orders")

        // ordersPath is only a label for logs and wrapped errors, not a path Firestore is asked to
        // resolve.
        val ordersPath = "orders?customer.userId=$uid"
        // An equality filter combined with orderBy on another field needs a composite index in
        // Firestore. The fallback drops orderBy and leaves ordering to
        // OrderSnapshotMapper.sortOrdersNewestFirst.
        val query = if (preferIndexedQuery) {
            db.collection("orders")
                .whereEqualTo("customer.userId", uid)
                .orderBy("createdAt", Query.Direction.DESCENDING)
        } else {
            db.collection("orders")
                .whereEqualTo("customer.userId", uid)
        }

        // The uid is checked first, so neither errors nor data from a previous user's query reach
        // the flows.
        ordersListener = query.addSnapshotListener { snap, err ->
            if (activeUserUid != uid) return@addSnapshotListener
            if (err != null) {
                // FAILED_PRECONDITION is treated here as a missing composite index. Only the
                // indexed attempt may fall back, so an error on the fallback query goes to the
                // error branch below instead of reattaching again and again.
                val missingIndex = err.code == FirebaseFirestoreException.Code.FAILED_PRECONDITION
                if (preferIndexedQuery && missingIndex) {
                    Log.w(TAG, "Composite index unavailable for $ordersPath; falling back to client-sorted live orders listener.", err)
                    usingFallbackOrdersQuery = true
                    // attachOrdersListener removes the current registration itself and sets
                    // loading again before attaching the unsorted query.
                    attachOrdersListener(uid, preferIndexedQuery = false)
                    return@addSnapshotListener
                }

                // Other errors detach the listener and leave the field null, which lets
                // ensureOrdersListenerActive reattach later. The error is published both on
                // ordersError and on the shared listenerError.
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
                // A document that fails to parse is logged and skipped, so one malformed order
                // does not hide the rest of the list.
                val orders = snap.documents
                    .mapNotNull { doc ->
                        runCatching { parseOrder(doc) }
                            .onFailure { err -> Log.w(TAG, "Failed to parse order document ${doc.id}", err) }
                            .getOrNull()
                    }
                // Sorted on the client for both query shapes, so the fallback query produces the
                // same newest-first order as the indexed one.
                _orders.value = OrderSnapshotMapper.sortOrdersNewestFirst(orders)
            }
        }
    }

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
        // The profile is read first to choose between a full create and a merge, and to keep
        // stored values the auth account lacks. A read failure is thrown as a wrapped GET error.
        val snapshot = try {
            docRef.get().await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw FirestoreDiagnostics.wrapError(e, FirestoreOperationType.GET, path, context)
        }
        
        val existing = if (snapshot.exists()) parseCustomerProfile(snapshot) else null
        val now = currentIsoTimestamp()
        
        val rawName = (user.displayName ?: "").trim()
        // The trimmed display name is split on runs of whitespace. For example, "First  Middle
        // Last" gives ["First", "Middle", "Last"], so firstName becomes "First" and lastName
        // "Middle Last" when no override or stored value exists.
        val nameParts = if (rawName.isNotEmpty()) rawName.split(Regex("\\s+")) else emptyList()
        // Explicit override first, then the stored value, then the auth display name (or e-mail).
        val firstName = firstNameOverride?.trim()?.takeIf { it.isNotEmpty() }
            ?: existing?.firstName?.takeIf { it.isNotEmpty() }
            ?: nameParts.firstOrNull()
            ?: user.email?.substringBefore("@")
            ?: ""
        // Unlike firstName, lastName has no e-mail fallback. It ends up empty for a one-word or
        // absent display name.
        val lastName = lastNameOverride?.trim()?.takeIf { it.isNotEmpty() }
            ?: existing?.lastName?.takeIf { it.isNotEmpty() }
            ?: nameParts.drop(1).joinToString(" ")
        // For example, firstName "First" with an empty lastName gives "First". Only when both are
        // empty does it fall back to the auth display name, then the e-mail, then "Customer".
        val displayNameComputed = listOf(firstName, lastName)
            .filter { it.isNotEmpty() }
            .joinToString(" ")
            .ifBlank { user.displayName ?: user.email ?: "Customer" }

        // parseCustomerProfile turns a missing phone into "", which is not null. So whenever a
        // profile exists its stored phone wins, and user.phoneNumber is used only when no profile
        // exists.
        val phone = phoneOverride?.trim()?.takeIf { it.isNotEmpty() }
            ?: existing?.phone
            ?: user.phoneNumber
            ?: ""

        val rawProviders = user.providerData.map { it.providerId }
        // Drops the "firebase" provider id and blank ids, and removes duplicates. For example,
        // [firebase, google.com, google.com] becomes [google.com].
        val providers = rawProviders
            .filter { it != "firebase" && it.isNotBlank() }
            .distinct()

        // Existing preferences are kept; a new profile gets the NotificationPreferences defaults.
        val prefs = existing?.notificationPreferences ?: NotificationPreferences()
        // createdAt survives repeated calls; only a blank or missing value is replaced by the
        // current time.
        val createdAt = existing?.createdAt?.takeIf { it.isNotBlank() } ?: now
        
        // A stored language wins over the argument. parseCustomerProfile fills a missing
        // preferredLanguage with "nl", so languageCode reaches the payload only when no profile
        // document exists yet.
        val normalizedLang = existing?.preferredLanguage ?: languageCode

        val fullPayload = CustomerProfilePayloads.buildCreateProfilePayload(
            uid = uid,
            firstName = firstName,
            lastName = lastName,
            displayName = displayNameComputed,
            email = user.email ?: existing?.email ?: "",
            emailVerified = user.isEmailVerified,
            phone = phone,
            authProviders = providers,
            notificationPreferences = prefs,
            preferredLanguage = normalizedLang,
            createdAt = createdAt,
            updatedAt = now,
            photoUrl = user.photoUrl?.toString() ?: existing?.photoUrl,
            defaultAddressId = existing?.defaultAddressId,
        )

        // A merge leaves document fields that are not in the payload untouched; a new document is
        // written with exactly the payload.
        val opType = if (snapshot.exists()) FirestoreOperationType.UPDATE else FirestoreOperationType.CREATE
        try {
            if (snapshot.exists()) {
                docRef.set(fullPayload, SetOptions.merge()).await()
            } else {
                docRef.set(fullPayload).await()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw FirestoreDiagnostics.wrapError(e, opType, path, context)
        }
        
        // Token sync runs only after the write succeeded, because any write failure throws above.
        GacNotificationManager.syncCurrentTokenWithFirestore(
            context = context,
            preferences = prefs,
        )
    }

    // Creates the customer profile first when the user document does not exist yet.
    private suspend fun ensureProfileExistsForUpdate(
        user: FirebaseUser,
        languageCode: String = "nl"
    ) {
        // Callers follow this with update(), and Firestore's update fails on a missing document.
        // So the profile is created here first, from auth values and the given language, and then
        // not read again.
        val database: FirebaseFirestore = getDb() ?: return
        val path = "users/${user.uid}"
        val docRef = database.collection("users").document(user.uid)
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
        // Runs two round trips before the write: the existence check, with a possible create, and
        // then update(). update() writes only the fields in the map from
        // buildProfileDetailsUpdate, and the arguments are passed as given.
        val database = getDb() ?: return
        ensureProfileExistsForUpdate(user, languageCode)
        val path = "users/${user.uid}"
        val payload = CustomerProfilePayloads.buildProfileDetailsUpdate(
            firstName = firstName,
            lastName = lastName,
            phone = phone,
            updatedAt = currentIsoTimestamp()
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
        // The existence check matters here as well, because update() below needs the user document
        // to exist.
        ensureProfileExistsForUpdate(user, languageCode)
        val path = "users/${user.uid}"
        val payload = CustomerProfilePayloads.buildNotificationPreferencesUpdate(
            prefs = prefs,
            updatedAt = currentIsoTimestamp()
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
        // Sync the current push token with the updated preferences
        GacNotificationManager.syncCurrentTokenWithFirestore(context, prefs)
    }

    /**
     * Creates or updates an address of the user. The address becomes the default when it asks to
     * be or when the user has no addresses yet; any other default address is then cleared.
     */
    suspend fun saveAddress(user: FirebaseUser, address: SavedAddress, languageCode: String) {
        val db = getDb() ?: return
        val addressesPath = "users/${user.uid}/addresses"
        val addressDocuments = db.collection("users").document(user.uid).collection("addresses")
        // All addresses are read up front. The list tells whether this is the user's first
        // address, which other addresses carry the default flag, and whether the target id already
        // exists.
        val existingAddressesSnapshot = try {
            addressDocuments.get().await()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            throw FirestoreDiagnostics.wrapError(
                exception = e,
                operation = FirestoreOperationType.LIST,
                path = addressesPath,
                context = context
            )
        }
        val timestamp = currentIsoTimestamp()
        // A blank id becomes "addr_" followed by System.currentTimeMillis(); a non-blank id is
        // used as given.
        val addressId = address.id.ifBlank { "addr_${System.currentTimeMillis()}" }
        val existingAddressSnapshot = existingAddressesSnapshot.documents.firstOrNull { it.id == addressId }
        // createdAt is chosen in this order: the stored value, then the value on the passed
        // address, then now. Editing an address therefore keeps its creation time.
        val preservedCreatedAt = existingAddressSnapshot?.getString("createdAt")
            ?.takeIf { it.isNotBlank() }
            ?: address.createdAt.takeIf { it.isNotBlank() }
            ?: timestamp
        // The first address of a user becomes the default even when it does not ask to. For
        // example, an empty collection with isDefault=false still gives true.
        val shouldBeDefault = address.isDefault || existingAddressesSnapshot.isEmpty
        if (shouldBeDefault) {
            // Only the default path adds a batch.update on the user document, and that update
            // would fail if the document were missing.
            ensureProfileExistsForUpdate(user, languageCode)
        }
        val batch = db.batch()

        // In the same batch, every other address read above that carries the default flag is
        // cleared, so after the commit only this address holds it among those addresses.
        if (shouldBeDefault) {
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

        // All text values are trimmed, and a blank label becomes "Home", the same default
        // parseSavedAddress uses.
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

        // An existing document is merged, so its fields not in this payload survive; a new one is
        // written whole.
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

        // A Firestore batch commits atomically: clearing the other defaults, writing the address
        // and setting the profile's default pointer all succeed together or none apply.
        try {
            batch.commit().await()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            val docPath = "users/${user.uid}/addresses/$addressId"
            throw FirestoreDiagnostics.wrapError(
                exception = e,
                operation = if (existingAddressSnapshot != null) {
                    FirestoreOperationType.UPDATE
                } else {
                    FirestoreOperationType.CREATE
                },
                path = docPath,
                context = context
            )
        }
    }

    /**
     * Unlike saveAddress, the profile check here runs every time, because the user document is
     * always updated. Every address document gets an update, including ones already correct, with
     * isDefault true only for addressId. The profile's defaultAddressId is written in the same
     * atomic batch.
     */
    suspend fun setDefaultAddress(user: FirebaseUser, addressId: String, languageCode: String) {
        val db = getDb() ?: return
        val uid = user.uid
        val addressesPath = "users/$uid/addresses"
        ensureProfileExistsForUpdate(user, languageCode)
        val addrCollection = db.collection("users").document(uid).collection("addresses")
        val snapshot = try {
            addrCollection.get().await()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw FirestoreDiagnostics.wrapError(error, FirestoreOperationType.LIST, addressesPath, context)
        }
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

    /**
     * Takes a uid string rather than a FirebaseUser, so no profile check runs. Deleting a document
     * that does not exist is not an error in Firestore.
     */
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

    /**
     * Collects the address and device-token documents first, then deletes them together with the
     * profile document in one atomic batch. A failure at any step leaves all of them in place.
     * Order documents are not part of this batch.
     */
    suspend fun deleteCustomerFirestoreData(uid: String) {
        val db = getDb() ?: return

        val addrSnapshot = try {
            db.collection("users").document(uid).collection("addresses").get().await()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw FirestoreDiagnostics.wrapError(error, FirestoreOperationType.LIST, "users/$uid/addresses", context)
        }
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
        // Device tokens are found by their userId field rather than by a path under the user
        // document.
        tokenSnapshot.documents.forEach { doc ->
            batch.delete(doc.reference)
        }
        batch.delete(db.collection("users").document(uid))

        try {
            batch.commit().await()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw FirestoreDiagnostics.wrapError(error, FirestoreOperationType.DELETE, "users/$uid", context)
        }
    }

    /**
     * Checks run in this order: Firestore present, fresh store config open, cart not empty, local
     * validation, then optional server validation. Only after that are totals computed and the
     * order written. A failed check throws before anything is written.
     */
    suspend fun placeOrder(
        user: FirebaseUser,
        customerName: String,
        customerPhone: String,
        diningOption: DiningOption,
        deliveryAddress: SavedAddress?,
        paymentMethod: PaymentMethod,
        kitchenNotes: String?,
        languageCode: String,
        idToken: String?
    ): CustomerOrder {
        val db = getDb()
            ?: throw IllegalStateException("Firebase is not initialized yet. Add google-services.json first.")

        val isNl = languageCode.equals("nl", ignoreCase = true)
        // Refresh store config immediately before checkout
        refreshCatalogFromServer(showRefreshingState = false)
        // Read after the refresh. If the settings read failed there, this is the last config from
        // the listener or from an earlier refresh.
        val currentConfig = _storeConfig.value
        if (!currentConfig.ordersOpen) {
            throw OrdersClosedException(currentConfig.resolvedClosedOrdersMessage(isNl))
        }

        val cartItems = OrderRepository.cartItems.value
        if (cartItems.isEmpty()) {
            throw IllegalArgumentException("Cart is empty")
        }

        // Local validation runs before any network call. Its first issue message becomes the
        // exception message, with a localized default when the result lists no issues.
        val localValidation = OrderRepository.validateCart(isNl)
        if (!localValidation.valid) {
            throw CartValidationException(
                localValidation,
                localValidation.issues.firstOrNull()?.message
                    ?: if (isNl) "Je winkelmandje moet worden bijgewerkt." else "Please review your cart updates."
            )
        }

        // Server validation runs only when an ID token is present, and a null result counts as
        // passing. validateOrderOnServer returns null when no worker base URL resolves.
        if (!idToken.isNullOrBlank()) {
            val serverValidation = validateOrderOnServer(diningOption, cartItems, languageCode, idToken)
            if (serverValidation != null && !serverValidation.valid) {
                // An ORDERS_CLOSED issue anywhere in the list takes precedence and becomes
                // OrdersClosedException, so callers can tell a closed store apart from cart
                // changes.
                serverValidation.issues.firstOrNull { it.code == CartValidationIssueCode.ORDERS_CLOSED }?.let { issue ->
                    throw OrdersClosedException(issue.message)
                }
                throw CartValidationException(
                    serverValidation,
                    serverValidation.issues.firstOrNull()?.message
                        ?: if (isNl) "Je winkelmandje bevat gewijzigde items of prijzen." else "Some items or prices in your cart have changed."
                )
            }
        }

        val createdAt = currentIsoTimestamp()
        // The id is "ord_", the current milliseconds, "_" and the first five hex characters of a
        // random UUID. It is also the document id of the order.
        val orderId = "ord_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(5)}"
        // The range is inclusive, so the order number always has four digits.
        val orderNumber = (1000..9999).random()
        // Amounts are rounded to cents by scaling. For example, a subtotal of 18.504 becomes
        // Math.round(1850.4)/100.0 = 18.5, and with a delivery fee of 2.5 the total is
        // Math.round(2100.0)/100.0 = 21.0.
        val subtotal = Math.round(OrderRepository.getSubtotal() * 100.0) / 100.0
        // Only DELIVERY pays the fee from the config refreshed above; every other dining option
        // gets 0.0.
        val fee = if (diningOption == DiningOption.DELIVERY) _storeConfig.value.deliveryFee else 0.0
        val total = Math.round((subtotal + fee) * 100.0) / 100.0
        // The VAT amount comes from OrderRepository.getBtwAmount applied to the rounded total, and
        // the total does not add it again.
        val tax = Math.round(OrderRepository.getBtwAmount(total) * 100.0) / 100.0

        // PAY_ON_PICKUP and CASH are settled at the counter; every other payment method starts as
        // PENDING.
        val paymentStatus = if (paymentMethod == PaymentMethod.PAY_ON_PICKUP || paymentMethod == PaymentMethod.CASH) {
            PaymentStatus.PAY_AT_COUNTER
        } else {
            PaymentStatus.PENDING
        }

        // Build item maps for the order document
        val itemsMap = cartItems.map { cartItem ->
            val options = mutableListOf<String>()
            // When structured add-ons exist, they alone make up the option labels, each with its
            // price. For example, an add-on priced 0.5 becomes "<name> (+€0.50)", and Locale.US
            // fixes the decimal point. Otherwise the selected option labels and the extra flags
            // are used.
            if (cartItem.selectedAddons.isNotEmpty()) {
                cartItem.selectedAddons.forEach { addon ->
                    var label = addon.displayName(isNl)
                    if (addon.price > 0) {
                        label += " (+€${String.format(Locale.US, "%.2f", addon.price)})"
                    }
                    options.add(label)
                }
            } else {
                options.addAll(cartItem.selectedOptionLabels)
                // Ensure extra options are labeled correctly in summary
                if (cartItem.extraCheese && options.none { it.contains("cheese", ignoreCase = true) }) {
                    options.add("Extra Cheese")
                }
                if (cartItem.extraSauce && options.none { it.contains("sauce", ignoreCase = true) }) {
                    options.add("Extra Sauce")
                }
            }

            // unitPrice is stored as given, while totalPrice is rounded to cents. Each add-on
            // keeps both localized names plus the one for the current language.
            hashMapOf<String, Any?>(
                "productId" to cartItem.product.id,
                "name" to if (isNl) cartItem.product.nameNl else cartItem.product.nameEn,
                "quantity" to cartItem.quantity,
                "unitPrice" to cartItem.unitPrice,
                "totalPrice" to Math.round(cartItem.totalPrice * 100.0) / 100.0,
                "selectedOptions" to options,
                "selectedAddons" to cartItem.selectedAddons.map { addon ->
                    hashMapOf<String, Any?>(
                        "id" to addon.id,
                        "kind" to addon.kind.code,
                        "name" to addon.displayName(isNl),
                        "nameEn" to addon.nameEn,
                        "nameNl" to addon.nameNl,
                        "price" to addon.price
                    )
                },
                "notes" to cartItem.notes
            )
        }

        // customer.userId is the field the orders listener filters on, so the new document appears
        // in that user's query. createdAt and updatedAt start out equal.
        val orderData = hashMapOf<String, Any?>(
            "id" to orderId,
            "orderNumber" to orderNumber,
            "createdAt" to createdAt,
            "updatedAt" to createdAt,
            "status" to OrderStatus.RECEIVED.code,
            "diningOption" to diningOption.name,
            "fulfillmentType" to diningOption.fulfillmentKey,
            "source" to "mobile_app",
            "deliveryFee" to fee,
            "paymentMethod" to paymentMethod.code,
            "paymentStatus" to paymentStatus.code,
            "customer" to hashMapOf<String, Any?>(
                "userId" to user.uid,
                "name" to customerName.trim(),
                "phone" to customerPhone.trim(),
                "isGuest" to false
            ).apply {
                // The e-mail is left out rather than stored blank.
                user.email?.takeIf { it.isNotBlank() }?.let { this["email"] = it }
            },
            "items" to itemsMap,
            "subtotal" to subtotal,
            "vatBtwAmount" to tax,
            "total" to total
        )
        // When a delivery address is given, both a one-line address and its separate parts are
        // stored.
        deliveryAddress?.let { addr ->
            orderData["deliveryAddress"] = addr.formattedLine()
            orderData["deliveryAddressDetails"] = hashMapOf(
                "street" to addr.street,
                "houseNumber" to addr.houseNumber,
                "postalCode" to addr.postalCode,
                "city" to addr.city,
                "instructions" to addr.deliveryInstructions
            )
        }
        // The push token is attached only when one is cached on the device.
        GacNotificationManager.getCachedToken(context)?.let { orderData["devicePushToken"] = it }
        if (!kitchenNotes.isNullOrBlank()) {
            orderData["kitchenNotes"] = kitchenNotes.trim()
        }

        try {
            db.collection("orders").document(orderId).set(orderData).await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: FirebaseFirestoreException) {
            // On PERMISSION_DENIED the settings are read again and published. If they now report
            // orders closed, OrdersClosedException replaces the generic error. If the read fails
            // or orders are still open, the wrapped Firestore error below is thrown.
            if (e.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                val serverConfig = runCatching {
                    val snapshot = db.collection("settings")
                        .document("store")
                        .get()
                        .await()
                    StoreCheckoutConfig.fromFirestoreMap(if (snapshot.exists()) snapshot.data else null)
                }.getOrNull()
                if (serverConfig != null) {
                    _storeConfig.value = serverConfig
                    if (!serverConfig.ordersOpen) {
                        throw OrdersClosedException(serverConfig.resolvedClosedOrdersMessage(isNl))
                    }
                }
            }
            throw FirestoreDiagnostics.wrapError(
                e,
                FirestoreOperationType.CREATE,
                "orders/$orderId",
                context
            )
        } catch (e: Exception) {
            throw FirestoreDiagnostics.wrapError(
                e,
                FirestoreOperationType.CREATE,
                "orders/$orderId",
                context
            )
        }

        // The order-received push is requested only when an ID token is present, and only after
        // the order write succeeded.
        if (!idToken.isNullOrBlank()) {
            triggerOrderReceivedNotification(orderId, languageCode, idToken)
        }

        // Makes sure the listener that will show this order is attached, and restarts the user
        // listeners if a different user was active.
        ensureOrdersListenerActive(user)

        // Return local order domain model
        return CustomerOrder(
            id = orderId,
            orderNumber = orderNumber,
            createdAt = createdAt,
            updatedAt = createdAt,
            status = OrderStatus.RECEIVED,
            diningOption = diningOption,
            fulfillmentType = diningOption.fulfillmentKey,
            source = "mobile_app",
            deliveryAddress = deliveryAddress?.formattedLine(),
            deliveryAddressDetails = deliveryAddress,
            deliveryFee = fee,
            paymentMethod = paymentMethod,
            paymentStatus = paymentStatus,
            customerUserId = user.uid,
            customerName = customerName.trim(),
            customerPhone = customerPhone.trim(),
            customerEmail = user.email.orEmpty(),
            items = cartItems.map { cartItem ->
                CustomerOrderItem(
                    productId = cartItem.product.id,
                    name = if (isNl) cartItem.product.nameNl else cartItem.product.nameEn,
                    quantity = cartItem.quantity,
                    unitPrice = cartItem.unitPrice,
                    totalPrice = cartItem.totalPrice,
                    selectedOptions = cartItem.selectedOptionLabels,
                    selectedAddons = cartItem.selectedAddons,
                    notes = cartItem.notes
                )
            },
            subtotal = subtotal,
            vatBtwAmount = tax,
            total = total
        )
    }

    /**
     * Returns null without any network call when resolveWorkerBaseUrl yields nothing. Otherwise
     * the request to the validate endpoint runs on Dispatchers.IO through requestOrderValidation,
     * which is given this repository.
     */
    private suspend fun validateOrderOnServer(
        diningOption: DiningOption,
        cartItems: List<CartItem>,
        languageCode: String = "nl",
        idToken: String
    ): CartValidationResult? {
        val base = GacNotificationManager.resolveWorkerBaseUrl() ?: return null
        val endpoint = "$base/api/orders/validate"
        return withContext(Dispatchers.IO) {
            requestOrderValidation(
                repository = this@CustomerFirestoreRepository,
                diningOption = diningOption,
                cartItems = cartItems,
                endpoint = endpoint,
                idToken = idToken,
                languageCode = languageCode
            )
        }
    }

    /**
     * Does nothing when no worker base URL resolves. Otherwise sendOrderReceivedPush runs on
     * Dispatchers.IO with the order-status endpoint and this repository.
     */
    private suspend fun triggerOrderReceivedNotification(
        orderId: String,
        languageCode: String = "nl",
        idToken: String
    ) {
        val base = GacNotificationManager.resolveWorkerBaseUrl() ?: return
        val endpoint = "$base/api/push/order-status"
        withContext(Dispatchers.IO) {
            sendOrderReceivedPush(
                repository = this@CustomerFirestoreRepository,
                orderId = orderId,
                endpoint = endpoint,
                idToken = idToken,
                languageCode = languageCode
            )
        }
    }

    /**
     * Removes all eight registrations. The profile, addresses, orders, catalog and promotion flows
     * keep their last values. Only the orders loading and error flags and the listener errors are
     * reset, by stopUserListeners.
     */
    fun release() {
        stopPublicCatalogListeners()
        stopUserListeners()
    }

    /**
     * Leaves the catalog data, promotions and store config in place; only the registrations are
     * removed.
     */
    private fun stopPublicCatalogListeners() {
        productsListener?.remove()
        productsListener = null
        categoriesListener?.remove()
        categoriesListener = null
        saucesListener?.remove()
        saucesListener = null
        promosListener?.remove()
        promosListener = null
        settingsListener?.remove()
        settingsListener = null
    }

    /**
     * Clearing activeUserUid first makes any orders callback, and any profile or addresses error
     * callback, still arriving for the old user return early. The profile, addresses and orders
     * flows are kept; startUserListeners with no user empties them.
     */
    fun stopUserListeners() {
        activeUserUid = null
        usingFallbackOrdersQuery = false
        profileListener?.remove()
        profileListener = null
        addressesListener?.remove()
        addressesListener = null
        ordersListener?.remove()
        ordersListener = null
        _ordersLoading.value = false
        _ordersError.value = null
        clearAllListenerErrors()
    }

    // Returns null when the price is missing or both localized names are blank.
    private fun parseProductItem(doc: DocumentSnapshot): ProductItem? {
        // Any numeric type is accepted, so a Long 5 becomes 5.0, while a price stored as a string
        // is rejected.
        val basePrice = (doc.get("basePrice") as? Number)?.toDouble()
        if (basePrice == null) {
            return null
        }

        val nameMap = doc.get("name") as? Map<*, *>
        val descriptionMap = doc.get("description") as? Map<*, *>
        val tagsMap = doc.get("tags") as? Map<*, *>

        // A missing category defaults to "burgers". The value is trimmed and lowercased with
        // Locale.ROOT, so " Drinks " becomes "drinks" whatever the device locale.
        val normalizedCategory = (doc.getString("category") ?: "burgers").trim().lowercase(Locale.ROOT)
        val isArchived = doc.getBoolean("isArchived") ?: false
        val isAvailable = doc.getBoolean("isAvailable")
        val availabilityStatus = AvailabilityStatus.fromFirestore(
            rawStatus = doc.getString("availabilityStatus"),
            isAvailable = isAvailable,
            isArchived = isArchived
        )
        // Each language falls back to the other below. For example, a document with only an nl
        // name gets that same text as nameEn.
        val nameEn = (nameMap?.get("en") as? String)?.trim().orEmpty()
        val nameNl = (nameMap?.get("nl") as? String)?.trim().orEmpty()
        if (nameEn.isBlank() && nameNl.isBlank()) {
            return null
        }

        val descEn = (descriptionMap?.get("en") as? String)?.trim().orEmpty()
        val descNl = (descriptionMap?.get("nl") as? String)?.trim().orEmpty()
        // Non-string list entries are dropped, and a missing list becomes empty.
        val tagsEn = (tagsMap?.get("en") as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
        val tagsNl = (tagsMap?.get("nl") as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
        val allergens = (doc.get("allergens") as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
        val allowedAddonIds =
            (doc.get("allowedAddonIds") as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
        val sortOrder = (doc.get("sortOrder") as? Number)?.toInt() ?: 0
        // A bundled fallback image is picked from the id and category, while imageUrl is kept
        // separately and is empty when absent. The Dutch tag falls back to the first English tag,
        // but the English tag has no Dutch fallback. popular is true when any English tag equals
        // "Signature" or "Popular", ignoring case.
        return ProductItem(
            id = doc.id,
            category = ProductCategory.fromId(normalizedCategory),
            nameEn = nameEn.ifBlank { nameNl },
            nameNl = nameNl.ifBlank { nameEn },
            descriptionEn = descEn.ifBlank { descNl },
            descriptionNl = descNl.ifBlank { descEn },
            basePrice = basePrice,
            imageRes = ProductCatalogRepository.fallbackImageResFor(
                productId = doc.id,
                categoryId = normalizedCategory
            ),
            isComingSoonPreview = doc.getBoolean("isComingSoon") ?: false,
            tagEn = tagsEn.firstOrNull()?.takeIf { it.isNotBlank() },
            tagNl = (tagsNl.firstOrNull()?.takeIf { it.isNotBlank() } ?: tagsEn.firstOrNull()?.takeIf { it.isNotBlank() }),
            allergens = allergens,
            popular = tagsEn.any { it.equals("Signature", ignoreCase = true) || it.equals("Popular", ignoreCase = true) },
            categoryId = normalizedCategory,
            imageUrl = doc.getString("imageUrl")?.trim().orEmpty(),
            availabilityStatus = availabilityStatus,
            sortOrder = sortOrder,
            addonMode = ProductAddonMode.fromCode(doc.getString("addonMode")),
            allowedAddonIds = allowedAddonIds,
            isArchived = isArchived
        )
    }

    /**
     * Documents without a name in either language are rejected. The id is trimmed and lowercased
     * with Locale.ROOT, the same way as a product's categoryId, and isActive defaults to true when
     * missing.
     */
    private fun parseCategoryItem(doc: DocumentSnapshot): DynamicCategoryItem? {
        val nameMap = doc.get("name") as? Map<*, *>
        val nameEn = (nameMap?.get("en") as? String)?.trim().orEmpty()
        val nameNl = (nameMap?.get("nl") as? String)?.trim().orEmpty()
        if (nameEn.isBlank() && nameNl.isBlank()) return null
        return DynamicCategoryItem(
            id = doc.id.trim().lowercase(Locale.ROOT),
            nameEn = nameEn.ifBlank { nameNl },
            nameNl = nameNl.ifBlank { nameEn },
            sortOrder = (doc.get("sortOrder") as? Number)?.toInt() ?: 0,
            isActive = doc.getBoolean("isActive") ?: true
        )
    }

    /**
     * Rejects a document only when both names are blank. Archive state is not read, so isArchived
     * is passed as false. Unlike products, descriptions do not fall back across languages. A
     * negative price is clamped, so -1 becomes 0.0, and appliesToAllProducts defaults to true.
     */
    private fun parseSauceExtraItem(
        doc: DocumentSnapshot
    ): SauceExtraItem? {
        val nameMap = doc.get("name") as? Map<*, *>
        val descriptionMap = doc.get("description") as? Map<*, *>
        val nameEn = (nameMap?.get("en") as? String)?.trim().orEmpty()
        val nameNl = (nameMap?.get("nl") as? String)?.trim().orEmpty()
        if (nameEn.isBlank() && nameNl.isBlank()) return null

        val availabilityStatus = AvailabilityStatus.fromFirestore(
            rawStatus = doc.getString("availabilityStatus"),
            isAvailable = doc.getBoolean("isAvailable"),
            isArchived = false
        )

        val productIds = (doc.get("productIds") as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
        val categoryIds = (doc.get("categoryIds") as? List<*>)?.mapNotNull { it as? String } ?: emptyList()

        return SauceExtraItem(
            id = doc.id,
            kind = AddonKind.fromCode(doc.getString("kind")),
            nameEn = nameEn.ifBlank { nameNl },
            nameNl = nameNl.ifBlank { nameEn },
            descriptionEn = (descriptionMap?.get("en") as? String)?.trim().orEmpty(),
            descriptionNl = (descriptionMap?.get("nl") as? String)?.trim().orEmpty(),
            price = ((doc.get("price") as? Number)?.toDouble() ?: 0.0).coerceAtLeast(0.0),
            imageUrl = doc.getString("imageUrl")?.trim().orEmpty(),
            availabilityStatus = availabilityStatus,
            sortOrder = (doc.get("sortOrder") as? Number)?.toInt() ?: 0,
            appliesToAllProducts = doc.getBoolean("appliesToAllProducts") ?: true,
            productIds = productIds,
            categoryIds = categoryIds
        )
    }

    /**
     * Parses a promotion document, extracting localized titles and details.
     */
    private fun parsePromotion(doc: DocumentSnapshot): CustomerPromotion {
        val titleMap = doc.get("title") as? Map<*, *>
        val subtitleMap = doc.get("subtitle") as? Map<*, *>

        // Never rejects a document: missing texts become empty strings, kind defaults to
        // "promotion" and active defaults to true.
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
        // Only String entries of authProviders are kept. Each notification flag defaults to true
        // when it is missing or not a Boolean. preferredLanguage defaults to "nl", which
        // ensureCustomerProfile then treats as a stored value.
        val preferencesMap = doc.get("notificationPreferences") as? Map<*, *>
        val providersList = (doc.get("authProviders") as? List<*>)?.filterIsInstance<String>() ?: emptyList()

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
        // Never returns null. The uid argument is used only when the document lacks userId, and a
        // missing label becomes "Home".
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
