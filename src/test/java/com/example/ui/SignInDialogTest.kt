package com.example.ui

import android.accounts.Account
import android.accounts.AccountManager
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.MainActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The sign-in dialog, opened from the Account screen, with the Auth stand-in and the device's credential service.
@RunWith(RobolectricTestRunner::class)
class SignInDialogTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val email = "diner${System.nanoTime()}@example.com"

    @Before
    fun signedOut() {
        FirebaseAuth.getInstance().signOut()
        rule.waitForIdle()
    }

    @Test
    fun googleButtonSignsInWithTheDevicesGoogleAccount() {
        putGoogleAccountOnTheDevice()
        openSignInDialog()
        rule.onNodeWithTag("auth_google_button").performScrollTo().performClick()

        val user = signedInWith("google.com")
        assertTrue(FirebaseFirestore.getInstance().collection("users").document(user.uid).get().result.exists())
        rule.onNodeWithTag("auth_close_button").assertDoesNotExist()
    }

    @Test
    fun googleWithThePasswordAccountsEmailShowsTheConflictAndThePasswordLinksGoogle() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret123")
        rule.waitForIdle()
        FirebaseAuth.getInstance().signOut()
        putGoogleAccountOnTheDevice()
        openSignInDialog()
        rule.onNodeWithTag("auth_google_button").performScrollTo().performClick()

        rule.waitUntil(5_000) { rule.onAllNodesWithTag("auth_conflict_password_input").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("auth_conflict_password_input").performTextReplacement("secret123")
        rule.onNodeWithText("Verifiëren & Koppelen").performClick()
        signedInWith("password", "google.com")
    }

    @Test
    fun registeringLeavesItsStatusTextOnScreen() {
        openSignInDialog()
        rule.onNodeWithText("Registreren").performClick()
        rule.onNodeWithTag("auth_first_name_input").performTextReplacement("Ada")
        rule.onNodeWithTag("auth_last_name_input").performTextReplacement("Lovelace")
        rule.onNodeWithTag("auth_phone_input").performTextReplacement("0612345678")
        rule.onNodeWithTag("auth_email_input").performTextReplacement(email)
        rule.onNodeWithTag("auth_password_input").performTextReplacement("secret123")
        rule.onNodeWithTag("auth_submit_button").performScrollTo().performClick()

        rule.waitUntil(5_000) { rule.onAllNodesWithTag("account_status_message").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("account_status_message").assertTextEquals("Account aangemaakt! Controleer je e-mail voor de verificatielink.")
    }

    private fun putGoogleAccountOnTheDevice() =
        shadowOf(AccountManager.get(rule.activity)).addAccount(Account(email, "com.google"))

    private fun openSignInDialog() {
        rule.onNodeWithTag("nav_account").performClick()
        rule.onNodeWithTag("account_sign_in_button").performScrollTo().performClick()
    }

    private fun signedInWith(vararg providers: String): FirebaseUser {
        rule.waitForIdle()
        val user = FirebaseAuth.getInstance().currentUser!!
        assertEquals(email, user.email)
        assertEquals(listOf("firebase", *providers), user.providerData.map { it.providerId })
        return user
    }
}
