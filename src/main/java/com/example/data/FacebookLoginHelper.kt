/*
 * Starts the Facebook SDK from two string settings on first use and turns its callback-based login
 * into one suspending call. requestAccessToken first calls initializeIfConfigured and fails fast
 * when that returns false. It then registers a fresh callback, launches the login and resumes with
 * the granted token or with a cancel or failure exception. logOutIfInitialized only reaches
 * LoginManager once the SDK has been started.
 */
package com.example.data

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResultRegistryOwner
import com.example.R
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Facebook Login through the Facebook SDK. The app id and client token are the string settings
 * facebook_app_id and facebook_client_token; while either is blank the SDK is never started and
 * every login reports [FacebookNotConfiguredException].
 */
object FacebookLoginHelper {

    /**
     * Returns true at once when the SDK is already running, so later changes to the settings are
     * not read again. Both values are trimmed, so a setting made only of spaces counts as blank
     * and gives false without starting anything.
     */
    fun initializeIfConfigured(context: Context): Boolean {
        if (FacebookSdk.isInitialized()) return true
        val appId = context.getString(R.string.facebook_app_id).trim()
        val clientToken = context.getString(R.string.facebook_client_token).trim()
        if (appId.isEmpty() || clientToken.isEmpty()) return false
        FacebookSdk.setApplicationId(appId)
        FacebookSdk.setClientToken(clientToken)
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(context.applicationContext)
        return true
    }

    /** Runs the interactive Facebook login and returns the access token it grants. */
    suspend fun requestAccessToken(activity: Activity): String {
        if (!initializeIfConfigured(activity)) {
            throw FacebookNotConfiguredException(
                "Facebook Login requires FACEBOOK_APP_ID and FACEBOOK_CLIENT_TOKEN bundled in this Android APK build."
            )
        }
        // The login result arrives through the activity result registry, so an activity that does
        // not implement ActivityResultRegistryOwner is rejected before any callback is registered.
        val registryOwner = activity as? ActivityResultRegistryOwner
            ?: throw FacebookLoginFailedException("Facebook Login needs an activity that can receive results.")
        val loginManager = LoginManager.getInstance()
        val callbackManager = CallbackManager.Factory.create()
        // Each outcome unregisters the callback before resuming, and cancelling the coroutine
        // unregisters it too, so no callback outlives this call. The callback is registered before
        // logIn is called, so it is in place when the result comes back.
        return suspendCancellableCoroutine { continuation ->
            loginManager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    loginManager.unregisterCallback(callbackManager)
                    continuation.resume(result.accessToken.token)
                }

                override fun onCancel() {
                    loginManager.unregisterCallback(callbackManager)
                    continuation.resumeWithException(FacebookLoginCancelledException())
                }

                override fun onError(error: FacebookException) {
                    loginManager.unregisterCallback(callbackManager)
                    continuation.resumeWithException(FacebookLoginFailedException(error.localizedMessage, error))
                }
            })
            continuation.invokeOnCancellation { loginManager.unregisterCallback(callbackManager) }
            loginManager.logIn(registryOwner, callbackManager, listOf("email", "public_profile"))
        }
    }

    fun logOutIfInitialized() {
        if (FacebookSdk.isInitialized()) LoginManager.getInstance().logOut()
    }
}
