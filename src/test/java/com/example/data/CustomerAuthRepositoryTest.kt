/*
 * Follows one account through CustomerAuthRepository: it registers, signs in with the right
 * password, is refused with the English message on a wrong one, and signs out, which clears the
 * current user.
 */
package com.example.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.onMainLooper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomerAuthRepositoryTest {
    @Test
    fun registeredAccountSignsInWithItsPasswordOnlyAndSignsOut() = runBlocking {
        val repository = CustomerAuthRepository(ApplicationProvider.getApplicationContext<Context>())
        // The padded inputs show trimming: " Ada " and "Lovelace" become "Ada Lovelace", and the
        // padded email is found again by the plain address on the next login.
        val user = onMainLooper { repository.registerWithEmail(" Ada ", "Lovelace", " ada-auth@example.com ", "secret123") }
        assertEquals("Ada Lovelace", user.displayName)

        assertEquals(user.uid, onMainLooper { repository.loginWithEmail("ada-auth@example.com", "secret123") }.uid)
        val refused = runCatching { repository.loginWithEmail("ada-auth@example.com", "wrong-password") }.exceptionOrNull()!!
        // mapAuthError turns the refusal into the user-facing text; isNl = false selects English.
        assertEquals("Incorrect email address or password.", repository.mapAuthError(refused, isNl = false))

        repository.logout()
        assertNull(repository.currentUser.value)
    }
}
