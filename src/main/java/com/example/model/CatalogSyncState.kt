/*
 * Tracks catalog loading, refresh, server sync and error status; defaults describe a first load
 * not yet synced.
 */
package com.example.model

data class CatalogSyncState(
    val isLoading: Boolean = true,
    val isSyncedFromServer: Boolean = false,
    val isRefreshing: Boolean = false,
    val errorMessage: String? = null,
    val lastSyncedAtMs: Long = 0L
)
