package com.example.data

import android.content.Context
import android.util.Log
import com.example.model.CustomerOrder
import com.example.model.CustomerPromotion
import com.example.model.CustomerUserProfile
import com.example.model.SavedAddress
import com.example.model.StoreCheckoutConfig
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient

class CustomerFirestoreRepository(private val context: Context) {

    companion object {
        private const val TAG = "CustomerFirestoreRepo"
    }

    /**
     * Returns null only when no FirebaseApp exists even after one initialization attempt, so
     * callers must handle a missing database.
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
        // Checks again because a failed initialization is swallowed above and leaves the list
        // empty.
        val finalApps = FirebaseApp.getApps(context)
        return if (finalApps.isNotEmpty()) FirebaseFirestore.getInstance() else null
    }

    private val httpClient = OkHttpClient()

    // Flow of user profiles and addresses
    private val _profile = MutableStateFlow<CustomerUserProfile?>(null)
    val profile: StateFlow<CustomerUserProfile?> = _profile.asStateFlow()

    private val _addresses = MutableStateFlow<List<SavedAddress>>(emptyList())
    val addresses: StateFlow<List<SavedAddress>> = _addresses.asStateFlow()

    // Orders collections & loading status
    private val _orders = MutableStateFlow<List<CustomerOrder>>(emptyList())
    val orders: StateFlow<List<CustomerOrder>> = _orders.asStateFlow()

    private val _ordersLoading = MutableStateFlow(false)
    val ordersLoading: StateFlow<Boolean> = _ordersLoading.asStateFlow()

    private val _ordersError = MutableStateFlow<FirestoreDiagnosticException?>(null)
    val ordersError: StateFlow<FirestoreDiagnosticException?> = _ordersError.asStateFlow()

    // Active promotions list collection
    private val _promotions = MutableStateFlow<List<CustomerPromotion>>(emptyList())
    val promotions: StateFlow<List<CustomerPromotion>> = _promotions.asStateFlow()

    // Store checkout configuration
    private val _storeConfig = MutableStateFlow(StoreCheckoutConfig())
    val storeConfig: StateFlow<StoreCheckoutConfig> = _storeConfig.asStateFlow()

    /**
     * Keyed by listener source, so each source holds at most one error and a repeated failure
     * replaces the earlier one.
     */
    private val listenerErrorsBySource = mutableMapOf<String, FirestoreDiagnosticException>()
    private val _listenerError = MutableStateFlow<FirestoreDiagnosticException?>(null)
    val listenerError: StateFlow<FirestoreDiagnosticException?> = _listenerError.asStateFlow()

    private fun recordListenerError(source: String, e: FirestoreDiagnosticException) {
        synchronized(listenerErrorsBySource) {
            listenerErrorsBySource[source] = e
            // mutableMapOf keeps insertion order, so the published error is from the earliest
            // source that still has one recorded.
            _listenerError.value = listenerErrorsBySource.values.firstOrNull()
        }
    }

    private fun clearListenerError(source: String) {
        synchronized(listenerErrorsBySource) {
            // Republishes only when this source actually had an error, so clearing a clean source
            // emits nothing.
            if (listenerErrorsBySource.remove(source) != null) {
                _listenerError.value = listenerErrorsBySource.values.firstOrNull()
            }
        }
    }

    fun clearAllListenerErrors() {
        synchronized(listenerErrorsBySource) {
            listenerErrorsBySource.clear()
            _listenerError.value = null
        }
    }

    // Active registration objects to clean up
    private var ordersListener: ListenerRegistration? = null
    private var profileListener: ListenerRegistration? = null
    private var addressesListener: ListenerRegistration? = null
    private var promosListener: ListenerRegistration? = null
    private var productsListener: ListenerRegistration? = null
    private var categoriesListener: ListenerRegistration? = null
    private var saucesListener: ListenerRegistration? = null
    private var settingsListener: ListenerRegistration? = null
    private var activeUserUid: String? = null
    private var usingFallbackOrdersQuery = false

    fun startPublicCatalogListeners() {
        // Cached data is used only to fill the catalog before any live data has arrived, so it
        // never overwrites a live snapshot.
        if (!com.example.data.OrderRepository.hasLiveCatalog.value) {
            CatalogCacheStore.loadCategories(context)?.let {
                com.example.data.OrderRepository.updateLiveCategories(it)
            }
            CatalogCacheStore.loadAddons(context)?.let {
                com.example.data.OrderRepository.updateLiveSaucesAndExtras(it)
            }
            // An empty cached product list is skipped. Cached products are passed with false,
            // while snapshot data below passes true.
            CatalogCacheStore.loadProducts(context)?.takeIf { it.isNotEmpty() }?.let {
                com.example.data.OrderRepository.updateLiveProducts(it, false)
            }
        }

        // Without a database, the sync state is set to an error and the method returns before any
        // listener is replaced.
        val db = getDb() ?: run {
            OrderRepository.updateCatalogSyncState {
                it.copy(
                    isLoading = false,
                    errorMessage = "Unable to connect to live menu service."
                )
            }
            return
        }

        stopPublicCatalogListeners()
        OrderRepository.updateCatalogSyncState {
            it.copy(
                isLoading = !OrderRepository.hasLiveCatalog.value,
                errorMessage = null
            )
        }

        productsListener = db.collection("products").addSnapshotListener { snap, err ->
            if (err != null) {
                // Only the products listener writes its error into the catalog sync state. The
                // other listeners report through diagnostics and keep their last published values.
                FirestoreDiagnostics.handleFirestoreError(err, FirestoreOperationType.LIST, "products", context)
                OrderRepository.updateCatalogSyncState {
                    it.copy(
                        isLoading = false,
                        isFromCache = false,
                        errorMessage = err.localizedMessage ?: "Failed to load live menu."
                    )
                }
                return@addSnapshotListener
            }
            if (snap == null) return@addSnapshotListener
            // Documents the parser rejects are dropped, so the list can be shorter than the
            // snapshot.
            val parsed = snap.documents.mapNotNull { parseProductItem(it) }
            // The cache is written before publishing. An empty snapshot is still saved and
            // published, unlike the cache seeding above.
            CatalogCacheStore.saveProducts(context, parsed)
            OrderRepository.updateLiveProducts(parsed, true)
        }

        categoriesListener = db.collection("categories").addSnapshotListener { snap, err ->
            if (err != null) {
                FirestoreDiagnostics.handleFirestoreError(err, FirestoreOperationType.LIST, "categories", context)
                return@addSnapshotListener
            }
            if (snap == null) return@addSnapshotListener
            val parsed = snap.documents.mapNotNull { parseCategoryItem(it) }
            CatalogCacheStore.saveCategories(context, parsed)
            OrderRepository.updateLiveCategories(parsed)
        }

        attachSaucesListener(db)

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

        settingsListener = db.collection("settings").document("store").addSnapshotListener { snap, err ->
            if (err != null) {
                FirestoreDiagnostics.handleFirestoreError(err, FirestoreOperationType.GET, "settings/store", context)
                return@addSnapshotListener
            }
            // A missing settings document passes null, so the config is rebuilt from null rather
            // than keeping the previous value.
            val map = if (snap != null && snap.exists()) snap.data else null
            _storeConfig.value = StoreCheckoutConfig.fromFirestoreMap(map)
        }
    }

    /**
     * Listens to the sauces and extras collection; on any error the listener detaches itself
     * and the cached add-ons stay in use.
     */
    private fun attachSaucesListener(db: FirebaseFirestore) {
        // Removes any earlier registration so repeated calls leave a single sauces listener.
        saucesListener?.remove()
        saucesListener = null
        saucesListener = db.collection("saucesAndExtras")
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    // After an error the listener removes itself and is not re-attached here. The
                    // last cached or live add-ons stay in place.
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

}
