/*
 * Stores the appearance choice under a string key and resolves it to dark or light against the
 * system setting.
 */
package com.example.model

/** Persisted app appearance mode. */
enum class AppThemeMode(
    val storageKey: String
) {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark");

    /**
     * SYSTEM follows the caller's flag; LIGHT and DARK ignore it.
     */
    fun isDarkTheme(systemIsDark: Boolean): Boolean = when (this) {
        SYSTEM -> systemIsDark
        LIGHT -> false
        DARK -> true
    }

    companion object {
        val DEFAULT = SYSTEM

        fun fromStorageKey(raw: String?): AppThemeMode {
            // Null, blank or unknown keys give SYSTEM; matching trims and ignores case, so " Dark
            // " gives DARK.
            if (raw.isNullOrBlank()) return DEFAULT
            return entries.firstOrNull { it.storageKey.equals(raw.trim(), ignoreCase = true) } ?: DEFAULT
        }
    }
}
