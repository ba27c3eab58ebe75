/*
 * Holds the app's theme mode for the UI as a read-only StateFlow, starting at AppThemeMode.DEFAULT
 * until the repository emits a saved mode. setThemeMode changes the value at once and persists it
 * in the background.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.ThemePreferencesRepository
import com.example.model.AppThemeMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ThemeViewModel @JvmOverloads constructor(
    application: Application,
    private val repository: ThemePreferencesRepository = ThemePreferencesRepository(application)
) : AndroidViewModel(application) {

    private val _themeMode = MutableStateFlow(AppThemeMode.DEFAULT)
    val themeMode: StateFlow<AppThemeMode> = _themeMode.asStateFlow()

    init {
        viewModelScope.launch {
            // The collect keeps running until viewModelScope is cancelled when the ViewModel is
            // cleared, so every later emission overwrites the current value, including one set by
            // setThemeMode.
            repository.themeModeFlow.collect { savedMode ->
                _themeMode.value = savedMode
            }
        }
    }

    fun setThemeMode(mode: AppThemeMode) {
        // Set synchronously before the write is launched, so observers see the new mode without
        // waiting for persistence.
        _themeMode.value = mode
        viewModelScope.launch {
            repository.setThemeMode(mode)
        }
    }
}
