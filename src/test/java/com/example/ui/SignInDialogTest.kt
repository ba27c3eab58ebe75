/*
 * Exercises the sign-in dialog reached from the Account tab under Robolectric. It covers Google
 * sign-in with an account placed in the shadow AccountManager, the conflict between Google and a
 * password account with the same email and the linking that follows, registration, and Facebook
 * Login. Each test starts signed out and uses one email drawn from nanoTime. That email goes on
 * the device account, into the Facebook token or into the registration form, and signedInWith
 * checks it on the final user. The Facebook test runs the SDK's activities by hand through
 * Robolectric shadows, passing each started intent to the next activity and each result back up
 * the chain.
 */
package com.example.ui

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.MainActivity
import com.example.unsignedJwt
import com.facebook.FacebookSdk
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// The sign-in dialog, opened from the Account screen, with the Auth stand-in and the device's credential service.
@RunWith(RobolectricTestRunner::class)
class SignInDialogTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * JUnit builds a new instance for each test method, so every test gets its own email.
     */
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
        // The signed-in user must also have a users document under its uid. result is read
        // straight off the task, so the read must already be complete at this point.
        assertTrue(FirebaseFirestore.getInstance().collection("users").document(user.uid).get().result.exists())
        // A missing close button shows that the dialog has closed after signing in.
        rule.onNodeWithTag("auth_close_button").assertDoesNotExist()
    }

    @Test
    fun googleWithThePasswordAccountsEmailShowsTheConflictAndThePasswordLinksGoogle() {
        // A password account with the same email as the device's Google account sets up the
        // conflict that the dialog must show.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret123")
        rule.waitForIdle()
        FirebaseAuth.getInstance().signOut()
        putGoogleAccountOnTheDevice()
        openSignInDialog()
        rule.onNodeWithTag("auth_google_button").performScrollTo().performClick()

        rule.waitUntil(5_000) { rule.onAllNodesWithTag("auth_conflict_password_input").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("auth_conflict_password_input").performTextReplacement("secret123")
        rule.onNodeWithText("Verifiëren & Koppelen").performClick()
        // After the password is verified, the user carries both providers, password first, as
        // signedInWith asserts.
        signedInWith("password", "google.com")
    }

    @Test
    fun registeringLeavesItsStatusTextOnScreen() {
        openSignInDialog()
        // The labels clicked and the status text checked are Dutch, so this test relies on the app
        // showing its Dutch strings.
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

    @Test
    fun facebookButtonSignsInWithTheTokenOfFacebooksLoginPage() {
        // The app id and client token are set before sdkInitialize, so the SDK initializes with
        // them.
        FacebookSdk.setApplicationId("100000000000001")
        FacebookSdk.setClientToken("local-client-token")
        FacebookSdk.sdkInitialize(rule.activity.applicationContext)
        openSignInDialog()
        rule.onNodeWithTag("auth_facebook_button").performScrollTo().performClick()
        rule.waitForIdle()

        answerFacebookLoginAsItsPageDoes()
        val user = signedInWith("facebook.com")
        assertTrue(FirebaseFirestore.getInstance().collection("users").document(user.uid).get().result.exists())
        rule.onNodeWithTag("auth_close_button").assertDoesNotExist()
    }

    /**
     * The host's part of Facebook Login on a device without the Facebook app, the manifest's INTERNET permission
     * granted as an install grants it: each activity the SDK starts for a result runs and hands its result back;
     * the SDK opens Facebook's login page in a custom tab, and the page answers with its redirect to the request's
     * redirect_uri (fbconnect://cct.<package>#access_token=…, its state echoed), which the manifest routes to the
     * SDK's CustomTabActivity, whose intent reaches the waiting CustomTabMainActivity (CLEAR_TOP | SINGLE_TOP).
     */
    private fun answerFacebookLoginAsItsPageDoes() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.INTERNET)
        // The activity that MainActivity started for a result is run with MainActivity as its
        // caller. The intent that this activity starts for a result is then run the same way.
        val login = shadowOf(rule.activity).nextStartedActivityForResult
        val facebook = run(login.intent, rule.activity)
        val tab = shadowOf(facebook.get()).nextStartedActivityForResult
        val customTab = run(tab.intent, facebook.get())
        // The custom tab's view intent carries the login page URL; only its redirect_uri and state
        // parameters are read.
        val page = shadowOf(customTab.get()).nextStartedActivity.data!!

        val userId = System.nanoTime().toString()
        // The access token is an unsigned JWT whose email is this test's email, so the resulting
        // user must carry it. signed_request repeats the same id as user_id.
        val token = unsignedJwt(JSONObject().put("sub", userId).put("email", email))
        val signedRequest = "local." + Base64.encodeToString(JSONObject().put("user_id", userId).toString().toByteArray(), Base64.NO_WRAP)
        // The signed request and state are URL-encoded before they go into the fragment, because
        // Base64 text can contain +, / and = characters.
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse(page.getQueryParameter("redirect_uri")).buildUpon().fragment(
            "access_token=$token&expires_in=5183999&signed_request=${Uri.encode(signedRequest)}&state=${Uri.encode(page.getQueryParameter("state"))}",
        ).build())
        val redirected = run(redirect)
        // The intent that the redirect activity starts for a result is delivered to the already
        // running custom tab activity as a new intent, not started as a fresh activity.
        customTab.newIntent(shadowOf(redirected.get()).nextStartedActivityForResult.intent)
        // Results are passed back from the bottom up: first the custom tab's result to the SDK
        // activity, then that activity's result to MainActivity. Each result is read from its
        // shadow only after the step below it has set it.
        shadowOf(facebook.get()).receiveResult(tab.intent, shadowOf(customTab.get()).resultCode, shadowOf(customTab.get()).resultIntent)
        shadowOf(rule.activity).receiveResult(login.intent, shadowOf(facebook.get()).resultCode, shadowOf(facebook.get()).resultIntent)
    }

    /** Runs the activity that the manifest resolves [intent] to, started for a result of [caller] when given. */
    private fun run(intent: Intent, caller: Activity? = null): ActivityController<Activity> {
        // The !! throws if nothing in the manifest resolves the intent.
        @Suppress("UNCHECKED_CAST")
        val activity = Class.forName(rule.activity.packageManager.resolveActivity(intent, 0)!!.activityInfo.name) as Class<Activity>
        // setCallingActivity gives the activity a caller when one is passed. setup() then takes it
        // through create, start and resume.
        return Robolectric.buildActivity(activity, intent).apply { caller?.let { shadowOf(get()).setCallingActivity(it.componentName) } }.setup()
    }

    /**
     * The account is named with this test's email, which signedInWith later requires on the
     * signed-in user.
     */
    private fun putGoogleAccountOnTheDevice() =
        shadowOf(AccountManager.get(rule.activity)).addAccount(Account(email, "com.google"))

    private fun openSignInDialog() {
        rule.onNodeWithTag("nav_account").performClick()
        rule.onNodeWithTag("account_sign_in_button").performScrollTo().performClick()
    }

    private fun signedInWith(vararg providers: String): FirebaseUser {
        rule.waitForIdle()
        // The !! fails the test if no user is signed in once the UI is idle.
        val user = FirebaseAuth.getInstance().currentUser!!
        assertEquals(email, user.email)
        // providerData must list firebase first, followed by exactly the given providers in the
        // given order.
        assertEquals(listOf("firebase", *providers), user.providerData.map { it.providerId })
        return user
    }
}
