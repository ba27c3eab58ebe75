/*
 * Writes a theme mode through one ThemePreferencesRepository and reads it from a new instance on
 * the same context. This shows the choice is stored outside the instance, not just held in memory.
 */
package com.example.data

import androidx.test.core.app.ApplicationProvider
import com.example.model.AppThemeMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemePreferencesRepositoryTest {
    @Test
    fun chosenThemeIsKeptForTheNextRepository() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        ThemePreferencesRepository(context).setThemeMode(AppThemeMode.DARK)

        assertEquals(AppThemeMode.DARK, ThemePreferencesRepository(context).themeModeFlow.first())
    }
}
