package com.example.data

import android.content.Context
import android.util.Log
import com.example.model.StoreCheckoutConfig
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Source
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.tasks.await

class CustomerFirestoreRepository(private val context: Context) {

    companion object

    private val _storeConfig = MutableStateFlow(StoreCheckoutConfig())
    suspend fun refreshCatalogFromServer(showRefreshingState: Boolean) {
        // With no database, returns before any sync state is touched.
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
            // Documents that fail to parse are dropped, not reported.
            val liveProducts = productsSnap.documents.mapNotNull { parseProductItem(it) }
            CatalogCacheStore.saveProducts(context, liveProducts)
            OrderRepository.updateLiveProducts(liveProducts, true)

            // Category failures are absorbed here, so products already published stay applied and
            // the error state is not set.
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
                val addonsSnap = try {
                    firestore.collection("saucesAndExtras").get(Source.SERVER).await()
                } catch (e: FirebaseFirestoreException) {
                    // A denied read is rethrown rather than retried from cache, so the outer
                    // handler reports it as a rules problem instead of serving stale add-ons.
                    if (e.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                        throw e
                    }
                    firestore.collection("saucesAndExtras").get().await()
                }
                val liveAddons = addonsSnap.documents.mapNotNull { parseSauceExtraItem(it) }
                CatalogCacheStore.saveAddons(context, liveAddons)
                OrderRepository.updateLiveSaucesAndExtras(liveAddons)
                // The listener is attached at most once and only after a successful add-ons read.
                if (saucesListener == null) {
                    attachSaucesListener(firestore)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: FirebaseFirestoreException) {
                if (e.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                    Log.w(
                        "CustomerFirestoreRepo",
                        "saucesAndExtras refresh skipped due to Firestore rules (deploy backend/firestore.rules to enable live sauces & extras).",
                    )
                } else {
                    Log.w(
                        "CustomerFirestoreRepo",
                        "saucesAndExtras refresh failed (${e.code}); keeping cached add-ons.",
                        e,
                    )
                }
            } catch (e: Exception) {
                Log.w("CustomerFirestoreRepo", "saucesAndExtras refresh failed; keeping cached add-ons.", e)
            }

            // Store settings failures are absorbed too, leaving the previous config in place.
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
            OrderRepository.updateCatalogSyncState { it.copy(isRefreshing = false, errorMessage = e.message) }
        }
    }

    private var saucesListener: ListenerRegistration? = null

}
