/*
 * Asks a push endpoint to announce that an order is RECEIVED and records failures with
 * AuthPushDiagnostics. Non-2xx replies are recorded but still return success. Only thrown
 * exceptions give a failed Result, logged with their message or class name.
 */
package com.example.data

import com.example.diagnostics.AuthPushDiagnostics
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun sendOrderReceivedPush(
    endpoint: String,
    idToken: String,
    repository: CustomerFirestoreRepository,
    orderId: String,
    languageCode: String
): Result<Unit> = runCatching {
    val json = JSONObject().apply {
        put("orderId", orderId)
        put("status", "RECEIVED")
        // The language code is sent as given, not normalized like in the validation request.
        put("language", languageCode)
    }
    val request = Request.Builder()
        .url(endpoint)
        .addHeader("Authorization", "Bearer $idToken")
        .post(json.toString().toRequestBody("application/json".toMediaType()))
        .build()
    repository.httpClient.newCall(request).execute().use { response ->
        val body = runCatching { response.body?.string().orEmpty() }.getOrDefault("")
        if (!response.isSuccessful) {
            // Only the first 140 characters of the body are recorded.
            AuthPushDiagnostics.recordPushError(
                repository.context,
                "Order RECEIVED push failed (HTTP ${response.code}): ${body.take(140)}"
            )
        }
    }
}.onFailure { e ->
    AuthPushDiagnostics.recordPushError(
        repository.context,
        "Order RECEIVED push network error: ${e.localizedMessage ?: e::class.java.simpleName}"
    )
}
