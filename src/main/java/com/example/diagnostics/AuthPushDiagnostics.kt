/*
 * Keeps one immutable snapshot of sign-in, push and Facebook status in a StateFlow for a
 * diagnostics screen to collect. refreshSnapshot rebuilds the device-derived fields by querying
 * Firebase, the cached FCM token, notification settings, the Facebook settings and the APK signing
 * certificate. The record functions each overwrite only the fields of one kind of event, mostly
 * with a timestamped message. Every write goes through MutableStateFlow.update, so concurrent
 * calls apply to the latest state instead of overwriting each other. Nothing is persisted, so the
 * state starts from the AuthPushDiagnosticState defaults in each process.
 */
package com.example.diagnostics

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import androidx.core.app.NotificationManagerCompat
import com.example.R
import com.example.notifications.GacNotificationManager
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * In-memory auth and push diagnostics shown on the Diagnostics screen. The record calls keep the
 * outcome of the latest event of each kind; refreshSnapshot re-reads what the app can see now.
 */
object AuthPushDiagnostics {
    private val _state = MutableStateFlow(AuthPushDiagnosticState())
    val state: StateFlow<AuthPushDiagnosticState> = _state.asStateFlow()

    fun refreshSnapshot(context: Context) {
        val appContext = context.applicationContext
        // runCatching turns a missing or failing Firebase setup into "not initialized" and "guest"
        // instead of an exception. The current user is only queried when a FirebaseApp exists.
        val app = runCatching { FirebaseApp.getApps(appContext).firstOrNull() }.getOrNull()
        val user = if (app != null) runCatching { FirebaseAuth.getInstance().currentUser }.getOrNull() else null
        val token = GacNotificationManager.getCachedToken(appContext)
        val notificationManager = appContext.getSystemService(NotificationManager::class.java)
        val facebookAppId = appContext.getString(R.string.facebook_app_id).trim()
        // Same test as FacebookLoginHelper: the trimmed app id must be non-empty and the client
        // token must not be blank.
        val facebookConfigured = facebookAppId.isNotEmpty() &&
            appContext.getString(R.string.facebook_client_token).isNotBlank()
        val signingCert = readSigningCert(appContext)
        // Only the fields derived here are replaced, and the last-event fields set by the record
        // calls are kept. When the app id is blank, the previous redirect scheme stays; otherwise
        // it is "fb" followed by the id.
        _state.update {
            it.copy(
                firebaseInitialized = app != null,
                firebaseProjectId = app?.options?.projectId ?: "Unknown",
                firebaseAuthState = user?.let { u -> "SIGNED IN (${u.email ?: u.uid})" } ?: "GUEST (Signed Out)",
                fcmTokenGenerated = token != null,
                fcmTokenPreview = token?.let(::maskToken) ?: "None",
                fcmTokenLength = token?.length ?: 0,
                notificationPermissionGranted = GacNotificationManager.hasNotificationPermission(appContext),
                osNotificationsEnabled = NotificationManagerCompat.from(appContext).areNotificationsEnabled(),
                orderChannelStatus = channelStatus(notificationManager, GacNotificationManager.CHANNEL_ORDER_UPDATES),
                promoChannelStatus = channelStatus(notificationManager, GacNotificationManager.CHANNEL_PROMOTIONS),
                workerBaseUrl = GacNotificationManager.resolveWorkerBaseUrl() ?: "Not configured",
                facebookConfigStatus = if (facebookConfigured) "CONFIGURED" else "NOT CONFIGURED (FACEBOOK_APP_ID / FACEBOOK_CLIENT_TOKEN empty)",
                facebookSdkStatus = if (FacebookSdk.isInitialized()) "INITIALIZED" else "NOT_INITIALIZED",
                facebookRedirectScheme = if (facebookAppId.isNotEmpty()) "fb$facebookAppId" else it.facebookRedirectScheme,
                signingCert = signingCert,
            )
        }
    }

    fun recordPushError(context: Context, message: String) {
        _state.update { it.copy(lastPushError = "${now()} · $message") }
    }

    fun recordTokenFetchError(context: Context, error: String) {
        // A failed fetch clears fcmTokenGenerated but leaves the earlier preview and length in
        // place.
        _state.update { it.copy(fcmTokenGenerated = false, lastPushError = "${now()} · FCM token fetch failed: $error") }
    }

    fun recordTokenGenerated(context: Context, token: String) {
        _state.update { it.copy(fcmTokenGenerated = true, fcmTokenPreview = maskToken(token), fcmTokenLength = token.length) }
    }

    /**
     * Example: success false, isGuest true and method "worker" give the status "FAILED via worker"
     * and the mode GUEST.
     */
    fun recordDeviceRegistration(
        context: Context,
        success: Boolean,
        isGuest: Boolean,
        method: String,
        message: String,
        responseCode: String,
    ) {
        _state.update {
            it.copy(
                deviceRegistrationStatus = "${if (success) "SUCCESS" else "FAILED"} via $method",
                deviceRegistrationDetail = message,
                registrationMode = if (isGuest) "GUEST" else "AUTHENTICATED",
                lastBackendResponseStatus = responseCode,
            )
        }
    }

    fun recordPushReceived(context: Context, channelName: String, route: String, hasPermission: Boolean) {
        _state.update {
            it.copy(
                lastPushReceivedAt = now(),
                lastPushReceivedDetail = "channel=$channelName · route=$route · permission=${if (hasPermission) "GRANTED" else "DENIED"}",
            )
        }
    }

    fun recordNotificationDisplayed(context: Context, channel: String, notificationId: Int) {
        _state.update { it.copy(lastNotificationDisplayedAt = now(), lastNotificationDisplayedDetail = "channel=$channel · id=$notificationId") }
    }

    fun recordWorkerHealth(result: String) {
        _state.update { it.copy(workerHealthStatus = result) }
    }

    /**
     * The test result is always replaced. lastPushError changes only when failure is true and
     * otherwise keeps its earlier value.
     */
    fun recordTestPushResult(context: Context, outcome: String, detail: String, failure: Boolean) {
        _state.update {
            it.copy(
                lastTestPushResult = "${now()} · $outcome · $detail",
                lastPushError = if (failure) "${now()} · Test push: $detail" else it.lastPushError,
            )
        }
    }

    /**
     * A null detail keeps the previous error, so a later stage reported without detail does not
     * erase the last failure message.
     */
    fun recordFacebookEvent(context: Context, stage: String, detail: String? = null) {
        _state.update { it.copy(lastFacebookStage = stage, lastFacebookError = detail ?: it.lastFacebookError) }
    }

    /**
     * A null manager or an unknown channel id gives MISSING. IMPORTANCE_NONE means the channel is
     * switched off and is reported as BLOCKED. Any other level is shown with its number.
     */
    private fun channelStatus(manager: NotificationManager?, channelId: String): String {
        val channel = manager?.getNotificationChannel(channelId) ?: return "MISSING"
        return if (channel.importance == NotificationManager.IMPORTANCE_NONE) "BLOCKED" else "OK (importance ${channel.importance})"
    }

    /**
     * Reads the first signer of this package, through signingInfo from API 28 (P) on and through
     * the older signatures field before that. Any exception or an absent signer yields a default
     * SigningCertInfo. The Facebook key hash is the SHA-1 digest in Base64 without line breaks,
     * the form Facebook uses for Android key hashes.
     */
    private fun readSigningCert(context: Context): SigningCertInfo {
        val cert = runCatching {
            val pm = context.packageManager
            val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
            }
            signers?.firstOrNull()?.toByteArray()
        }.getOrNull() ?: return SigningCertInfo()
        val sha1 = MessageDigest.getInstance("SHA-1").digest(cert)
        return SigningCertInfo(
            sha1 = hex(sha1),
            sha256 = hex(MessageDigest.getInstance("SHA-256").digest(cert)),
            facebookKeyHash = Base64.encodeToString(sha1, Base64.NO_WRAP),
        )
    }

    /**
     * Gives uppercase hex pairs joined by colons; for example, the bytes 0x0A and 0xFF give
     * "0A:FF".
     */
    private fun hex(bytes: ByteArray): String = bytes.joinToString(":") { "%02X".format(it) }

    /**
     * A token of 16 characters or fewer shows only its first 4. A longer one shows its first 8 and
     * last 6, so a 20-character token shows 14 of its characters around an ellipsis.
     */
    private fun maskToken(token: String): String =
        if (token.length <= 16) "${token.take(4)}…" else "${token.take(8)}…${token.takeLast(6)}"

    /**
     * Builds a new formatter on each call, using the device's default time zone and US digits.
     */
    private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
}
