package com.example.notifications

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.tasks.await
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun CoroutineScope.ensureTokenAndRegisterNow(context: Context): Pair<String?, String> {
    val appContext = context.applicationContext

    if (!GacNotificationManager.ensureFirebaseAppInitialized(appContext)) {
        val err = "FirebaseApp not initialized (google-services.json missing)"
        com.example.diagnostics.AuthPushDiagnostics.recordTokenFetchError(appContext, err)
        return Pair(null, err)
    }

    val fetchedToken = runCatching {
        FirebaseMessaging.getInstance().token.await()?.trim()
    }.getOrElse { e ->
        com.example.diagnostics.AuthPushDiagnostics.recordTokenFetchError(appContext, e.localizedMessage ?: e.javaClass.simpleName)
        // A fetch failure is recorded but not fatal: the previously cached token, if any, is used
        // instead.
        GacNotificationManager.getCachedToken(appContext)
    }

    if (fetchedToken.isNullOrBlank()) {
        return Pair(null, "FCM token unavailable (check Google Play Services & google-services.json)")
    }

    // Read before cacheToken overwrites it; kept only when the token changed, so previousToken is
    // sent only on rotation.
    val previous = GacNotificationManager.getCachedToken(appContext)?.takeIf { it != fetchedToken }
    GacNotificationManager.cacheToken(appContext, fetchedToken)
    com.example.diagnostics.AuthPushDiagnostics.recordTokenGenerated(appContext, fetchedToken)

    val user = runCatching { FirebaseAuth.getInstance().currentUser }.getOrNull()
    // Passing false reuses the current ID token without forcing a refresh; any failure yields null
    // and the device registers as guest.
    val firebaseIdToken = runCatching {
        user?.getIdToken(false)?.await()?.token
    }.getOrNull()
    val guest = user == null || firebaseIdToken.isNullOrBlank()

    val deviceId = GacNotificationManager.getOrCreateDeviceId(appContext)
    val base = GacNotificationManager.resolveWorkerBaseUrl()
        ?: return Pair(fetchedToken, "Push Worker URL not configured")

    val body = JSONObject().apply {
        put("token", fetchedToken)
        put("platform", "android")
        put("deviceId", deviceId)
        put("appVersion", "1.0.30")
        put("mode", if (guest) "guest" else "authenticated")
        if (!previous.isNullOrBlank()) put("previousToken", previous)
    }

    val requestBuilder = Request.Builder()
        .url("$base/api/devices/register")
        .post(body.toString().toRequestBody(GacNotificationManager.jsonMediaType))
    // Sent only when an ID token exists, matching the "authenticated" mode written into the body.
    if (!firebaseIdToken.isNullOrBlank()) {
        requestBuilder.header("Authorization", "Bearer $firebaseIdToken")
    }

    val msg = runCatching {
        GacNotificationManager.httpClient.newCall(requestBuilder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            val obj = runCatching { JSONObject(text) }.getOrNull()
            if (resp.isSuccessful) {
                // optString yields an empty string for a missing key, so a blank id falls back to
                // tokenId.
                val id = obj?.optString("id")?.takeIf { it.isNotBlank() }
                    ?: obj?.optString("tokenId")
                val shortId = id?.take(10).orEmpty()
                val mode = if (guest) "guest" else "auth"
                val m = "Registered via Worker (mode=$mode, id=${shortId.ifBlank { "ok" }}...)"
                com.example.diagnostics.AuthPushDiagnostics.recordDeviceRegistration(
                    appContext,
                    true,
                    guest,
                    "worker",
                    m,
                    "HTTP ${resp.code} /api/devices/register OK"
                )
                m
            } else {
                // Prefer the server's error field; otherwise use the first 140 characters of the
                // raw body.
                val err = obj?.optString("error")?.takeIf { it.isNotBlank() } ?: text.take(140)
                val m = "Registration failed (HTTP ${resp.code}): $err"
                com.example.diagnostics.AuthPushDiagnostics.recordDeviceRegistration(
                    appContext,
                    false,
                    guest,
                    "worker",
                    "HTTP ${resp.code}: $err",
                    "HTTP ${resp.code} /api/devices/register FAIL"
                )
                m
            }
        }
    }.getOrElse { e ->
        val m = "Network error: ${e.localizedMessage ?: e.javaClass.simpleName}"
        com.example.diagnostics.AuthPushDiagnostics.recordDeviceRegistration(
            appContext,
            false,
            guest,
            "worker",
            m,
            "NETWORK_ERROR"
        )
        m
    }

    // Reached on every registration outcome; the early returns above skip this snapshot refresh.
    com.example.diagnostics.AuthPushDiagnostics.refreshSnapshot(appContext)
    return Pair(fetchedToken, msg)
}
