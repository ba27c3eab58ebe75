/*
 * Persists the app's theme mode as a single string in a Preferences DataStore and exposes it as a
 * flow. Reads map the stored string through AppThemeMode.fromStorageKey, and writes store
 * mode.storageKey under the same key.
 */
package com.example.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.model.AppThemeMode
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * Top-level delegate, so the file-backed store is created once per process and shared.
 */
private val Context.gacThemeDataStore by preferencesDataStore(name = "gac_theme_preferences")

class ThemePreferencesRepository(
    private val dataStore: DataStore<Preferences>,
) {
    // Uses the application context so the store is not tied to a short-lived Activity.
    constructor(context: Context) : this(context.applicationContext.gacThemeDataStore)

    val themeModeFlow: Flow<AppThemeMode> = dataStore.data
        .catch { error ->
            if (error is IOException) emit(emptyPreferences()) else throw error
        }
        .map { prefs ->
            AppThemeMode.fromStorageKey(prefs[KEY_APP_THEME_MODE])
        }

    suspend fun setThemeMode(mode: AppThemeMode) {
        // Applies the change as one atomic edit; the flow then re-emits the new mode.
        dataStore.edit { prefs ->
            prefs[KEY_APP_THEME_MODE] = mode.storageKey
        }
    }

    companion object {
        val KEY_APP_THEME_MODE = stringPreferencesKey("app_theme_mode")
    }
}
