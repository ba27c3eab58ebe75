package com.example.notifications

import android.content.Context
import com.example.diagnostics.AuthPushDiagnostics
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * End-to-end smoke test: registers the current FCM token, then asks the Push Worker
 * to send a test message to this token via POST /api/push/test-device, authenticated
 * with the Firebase ID token when a user is signed in.
 */
suspend fun sendRealTestPushToThisDevice(
    context: Context,
    channel: String = "order_updates",
): TestPushDiagnosticResult = withContext(Dispatchers.IO) {
    val appContext = context.applicationContext
    val (token, regSummary) = GacNotificationManager.ensureTokenAndRegisterNow(appContext)
    if (token.isNullOrBlank()) {
        return@withContext TestPushDiagnosticResult(
            ok = false,
            stage = "fcm_token_missing",
            httpStatus = 0,
            error = regSummary,
        ).also {
            AuthPushDiagnostics.recordTestPushResult(appContext, "NO_TOKEN", regSummary, failure = true)
        }
    }

    val workerBase = GacNotificationManager.resolveWorkerBaseUrl()
    if (workerBase == null) {
        return@withContext TestPushDiagnosticResult(
            ok = false,
            stage = "worker_not_configured",
            httpStatus = 0,
            error = "Push Worker URL not configured",
        ).also {
            AuthPushDiagnostics.recordTestPushResult(appContext, "NO_WORKER_URL", it.error!!, failure = true)
        }
    }

    val idToken = runCatching {
        // Uses the cached ID token; no signed-in user or any failure gives null, and the request
        // goes without Authorization.
        FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.await()?.token
    }.getOrNull()

    val deviceId = GacNotificationManager.getOrCreateDeviceId(appContext)
    val body = JSONObject().apply {
        put("token", token)
        put("deviceId", deviceId)
        // Any channel other than "promotions" is sent as "order_updates", though the summary shows
        // the value as passed.
        put("channel", if (channel == "promotions") "promotions" else "order_updates")
    }.toString()

    val req = Request.Builder()
        .url("$workerBase/api/push/test-device")
        .post(body.toRequestBody(GacNotificationManager.jsonMediaType))

    if (!idToken.isNullOrBlank()) {
        req.header("Authorization", "Bearer $idToken")
    }

    // Exceptions from the call or body read become stage "network_error" with httpStatus 0.
    val result = runCatching {
        GacNotificationManager.httpClient.newCall(req.build()).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            val json = runCatching { JSONObject(raw) }.getOrNull()
            when {
                // A 404 without a "stage" field means the route itself is absent; a 404 with a
                // stage is the worker's own answer and falls through.
                response.code == 404 && json?.optString("stage").isNullOrBlank() ->
                    TestPushDiagnosticResult(
                        ok = false,
                        stage = "worker_endpoint_not_deployed",
                        httpStatus = 404,
                        error = "Worker /api/push/test-device returned HTTP 404. Redeploy packages/push-worker to Cloudflare.",
                    )
                else -> {
                    // Success needs both a 2xx status and "ok": true in the body; either alone
                    // counts as failure.
                    val ok = json?.optBoolean("ok", false) == true && response.isSuccessful
                    // Blank JSON fields become null; on failure with no "error", up to 160 chars
                    // of raw body are used, or "HTTP <code>" if empty.
                    TestPushDiagnosticResult(
                        ok = ok,
                        stage = json?.optString("stage")?.takeIf { it.isNotBlank() }
                            ?: if (ok) "fcm_accepted" else "http_${response.code}",
                        httpStatus = response.code,
                        fcmMessageName = json?.optString("fcmMessageName")?.takeIf { it.isNotBlank() },
                        fcmErrorCode = json?.optString("fcmErrorCode")?.takeIf { it.isNotBlank() },
                        error = json?.optString("error")?.takeIf { it.isNotBlank() }
                            ?: if (!ok) raw.take(160).ifBlank { "HTTP ${response.code}" } else null,
                        tokenRegisteredInFirestore = json?.optBoolean("tokenRegisteredInFirestore", ok) ?: false,
                    )
                }
            }
        }
    }.getOrElse { e ->
        TestPushDiagnosticResult(
            ok = false,
            stage = "network_error",
            httpStatus = 0,
            error = e.localizedMessage ?: e.javaClass.simpleName,
        )
    }

    val summary = if (result.ok) {
        "FCM ACCEPTED · msg=${result.fcmMessageName ?: "ok"} · channel=$channel"
    } else {
        buildString {
            append("FAIL stage=${result.stage}")
            result.fcmErrorCode?.let { append(" fcmCode=$it") }
            result.error?.let { append(" — $it") }
        }
    }
    // Early returns record their own result, so each run records exactly one.
    AuthPushDiagnostics.recordTestPushResult(
        appContext,
        outcome = "HTTP ${result.httpStatus} (${result.stage})",
        detail = summary,
        failure = !result.ok,
    )
    AuthPushDiagnostics.refreshSnapshot(appContext)
    result
}
