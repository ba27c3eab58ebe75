package com.example.notifications

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import org.json.JSONObject

/**
 * Probes the push Worker health endpoint and summarizes the project id,
 * FCM secrets readiness and private key status from its JSON reply.
 */
suspend fun CoroutineScope.checkWorkerHealth(context: Context): String {
    val base = GacNotificationManager.resolveWorkerBaseUrl()
        ?: return "FAIL: Push Worker URL not configured"
    val req = Request.Builder().url("$base/health").get().build()
    val result = runCatching {
        GacNotificationManager.httpClient.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A non-JSON reply parses to null instead of throwing, so it falls through to the
            // raw-body branch below.
            val obj = runCatching { JSONObject(text) }.getOrNull()
            if (resp.isSuccessful && obj != null) {
                val project = obj.optString("projectId", "unknown")
                val hasSecrets = obj.optBoolean("secretsConfigured", false)
                val pkStatus = obj.optString("privateKeyStatus", "")
                // Three states: null when the field is absent, so no private key hint is appended
                // at all.
                val pkValid = if (obj.has("privateKeyFormatValid")) obj.optBoolean("privateKeyFormatValid", false) else null
                val pkHint = when {
                    pkValid == false -> " · PRIVATE_KEY=${pkStatus.ifBlank { "INVALID" }}"
                    pkValid == true -> " · privateKey=VALID"
                    else -> ""
                }
                "HTTP ${resp.code} OK · project=$project · fcmSecrets=$hasSecrets$pkHint"
            } else {
                "HTTP ${resp.code} · ${text.take(120)}"
            }
        }
    }.getOrElse { e -> "NETWORK_ERROR: ${e.localizedMessage ?: e.javaClass.simpleName}" }

    // Recorded on every outcome, including network errors; the unconfigured-URL return above skips
    // this.
    com.example.diagnostics.AuthPushDiagnostics.recordWorkerHealth(result)
    com.example.diagnostics.AuthPushDiagnostics.refreshSnapshot(context.applicationContext)
    return result
}
