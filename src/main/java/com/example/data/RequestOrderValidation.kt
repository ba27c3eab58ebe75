/*
 * Sends the cart to a validation endpoint and turns the reply into a CartValidationResult. Each
 * cart line becomes a JSON item, and the items are wrapped with the dining option and language and
 * POSTed with a bearer token on the repository's HTTP client. Any 2xx reply means valid, and a 409
 * with a body is parsed into issues. Any other status, and any thrown exception such as a network
 * error or malformed JSON, ends as null. execute() blocks the calling thread, and the shown code
 * does not switch dispatcher.
 */
package com.example.data

import com.example.model.CartItem
import com.example.model.CartValidationIssue
import com.example.model.CartValidationIssueCode
import com.example.model.CartValidationResult
import com.example.model.DiningOption
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Posts the cart for server-side validation. A 409 response is mapped to issues, matched to cart
 * lines by [CartItem.product] id; any failure or other unsuccessful response yields null.
 */
internal suspend fun requestOrderValidation(
    cartItems: List<CartItem>,
    endpoint: String,
    idToken: String,
    repository: CustomerFirestoreRepository,
    diningOption: DiningOption,
    languageCode: String
): CartValidationResult? = runCatching {
    val itemsArray = JSONArray()
    cartItems.forEach { item ->
        itemsArray.put(
            JSONObject().apply {
                put("productId", item.product.id)
                put("quantity", item.quantity)
                // The client-side unit price is sent so issues can report it back as
                // submittedUnitPrice next to the server's currentUnitPrice.
                put("submittedUnitPrice", item.unitPrice)
                put("selectedAddonIds", JSONArray(item.selectedAddons.map { it.id }))
            }
        )
    }
    val json = JSONObject().apply {
        put("diningOption", diningOption.name)
        // The match ignores case, so "NL" or "nl" sends "nl", while any other code, such as "de",
        // sends "en".
        put("language", if (languageCode.equals("nl", true)) "nl" else "en")
        put("items", itemsArray)
    }
    val request = Request.Builder()
        .url(endpoint)
        .addHeader("Authorization", "Bearer $idToken")
        .post(json.toString().toRequestBody("application/json".toMediaType()))
        .build()
    // use closes the response even if parsing throws. Reading the body is wrapped on its own, so a
    // failed read gives "" rather than null.
    repository.httpClient.newCall(request).execute().use { response ->
        val body = runCatching { response.body?.string().orEmpty() }.getOrDefault("")
        when {
            // Success is checked first, so a 2xx is valid whatever its body holds.
            response.isSuccessful -> CartValidationResult(valid = true)
            // A 409 with a blank body falls through to null, the same as an unexpected status.
            response.code == 409 && body.isNotBlank() -> {
                // Non-JSON text throws here, and the outer runCatching turns that into a null
                // result.
                val root = JSONObject(body)
                val arr = root.optJSONArray("issues") ?: JSONArray()
                val issues = buildList {
                    for (i in 0 until arr.length()) {
                        // Entries that are not JSON objects are skipped rather than failing the
                        // whole list.
                        val o = arr.optJSONObject(i) ?: continue
                        // A missing or unknown code becomes PRODUCT_UNAVAILABLE. lineId is taken
                        // from the first cart line with that product id, so if one product sits in
                        // two lines with different addons, the issue attaches only to the first.
                        add(
                            CartValidationIssue(
                                code = runCatching { CartValidationIssueCode.valueOf(o.optString("code")) }
                                    .getOrDefault(CartValidationIssueCode.PRODUCT_UNAVAILABLE),
                                lineId = o.optString("productId")
                                    .takeIf { it.isNotBlank() }
                                    ?.let { productId ->
                                        cartItems.firstOrNull { it.product.id == productId }
                                    }
                                    ?.lineId,
                                productId = o.optString("productId").takeIf { it.isNotBlank() },
                                productName = o.optString("productName").takeIf { it.isNotBlank() },
                                addonId = o.optString("addonId").takeIf { it.isNotBlank() },
                                addonName = o.optString("addonName").takeIf { it.isNotBlank() },
                                previousUnitPrice = if (o.has("submittedUnitPrice")) {
                                    // has() is checked first so that an absent price becomes null
                                    // instead of the NaN optDouble returns.
                                    o.optDouble("submittedUnitPrice")
                                } else {
                                    null
                                },
                                liveUnitPrice = if (o.has("currentUnitPrice")) {
                                    o.optDouble("currentUnitPrice")
                                } else {
                                    null
                                },
                                message = o.optString("message").ifBlank { "Order validation failed." }
                            )
                        )
                    }
                }
                // A 409 with no usable issues still yields valid = false with an empty list.
                CartValidationResult(valid = false, issues = issues)
            }
            else -> null
        }
    }
}.getOrNull()
