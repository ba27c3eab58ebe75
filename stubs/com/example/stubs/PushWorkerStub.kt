// Stands in for the app's push worker (https://push-worker.example): the device-token registry, the
// server-side order check and the push sender, served on StubHttpsHost. It keeps registrations in the
// Firestore stand-in's deviceTokens, checks orders against the catalogue there (products,
// saucesAndExtras, settings/store), checks Bearer ID tokens with the Auth stand-in and sends pushes
// through the Cloud Messaging stand-in.
package com.example.stubs

import android.content.Context
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpExchange
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Answers JSON over the shared HTTPS server. serve registers a health path and four POST paths,
 * and route runs each handler only after checking the method and exact path, turning an HttpError
 * into its status and a malformed body into 400. Handlers share Firestore through db and resolve
 * callers with bearerUid. register keys each device document by the SHA-256 hex of the trimmed
 * token, so registering again overwrites it, and deletes the previous token's document in the same
 * batch. validateOrder gathers every issue and answers 409 if there is any, stopping at once when
 * orders are closed. The push routes report only tokens that FirebaseMessaging.deliver accepts,
 * and answer 404 when none is accepted.
 */
object PushWorkerStub {
    private const val ORDER_CHANNEL = "gac_order_updates_v2"
    private const val PROMOTIONS_CHANNEL = "gac_promotions_v2"

    private class HttpError(val status: Int, message: String) : Exception(message)

    private val db get() = FirebaseFirestore.getInstance()

    fun serve(context: Context) {
        val app = context.applicationContext
        val projectId = FirebaseOptions.fromResource(app)?.projectId ?: "unknown"
        val server = StubHttpsHost.start()
        server.route("GET", "/health") { _, _ ->
            200 to JSONObject().put("ok", true).put("projectId", projectId).put("secretsConfigured", true)
        }
        server.route("POST", "/api/devices/register") { exchange, body -> register(exchange, body) }
        server.route("POST", "/api/orders/validate") { exchange, body -> validateOrder(exchange, body) }
        server.route("POST", "/api/push/test-device") { exchange, body -> testPush(app, projectId, exchange, body) }
        server.route("POST", "/api/push/order-status") { exchange, body -> orderStatusPush(app, projectId, exchange, body) }
    }

    /** One path, answered with JSON: a wrong method or a longer path gives 404, a bad body 400, a refused call its status. */
    private fun com.sun.net.httpserver.HttpServer.route(
        method: String,
        path: String,
        handle: (HttpExchange, JSONObject) -> Pair<Int, JSONObject>,
    ) {
        createContext(path) { exchange ->
            exchange.use {
                val (status, answer) = try {
                    if (it.requestMethod != method || it.requestURI.path != path) throw HttpError(404, "Not found")
                    val text = it.requestBody.readBytes().toString(Charsets.UTF_8)
                    handle(it, if (method == "POST") JSONObject(text) else JSONObject())
                } catch (e: HttpError) {
                    e.status to JSONObject().put("ok", false).put("error", e.message)
                } catch (e: JSONException) {
                    400 to JSONObject().put("ok", false).put("error", "Invalid JSON body: ${e.message}")
                }
                val bytes = answer.toString().toByteArray()
                it.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                it.sendResponseHeaders(status, bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
    }

    /** The uid of the Bearer ID token, null without one; an unknown token is refused with 401. */
    private fun bearerUid(exchange: HttpExchange, required: Boolean): String? {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        if (token.isNullOrEmpty()) {
            if (required) throw HttpError(401, "Missing Bearer ID token")
            return null
        }
        return FirebaseAuth.getInstance().uidOfIdToken(token) ?: throw HttpError(401, "Invalid or expired ID token")
    }

    private fun tokenDocId(token: String) =
        MessageDigest.getInstance("SHA-256").digest(token.trim().toByteArray()).joinToString("") { "%02x".format(it) }

    private fun register(exchange: HttpExchange, body: JSONObject): Pair<Int, JSONObject> {
        val uid = bearerUid(exchange, required = body.optString("mode") == "authenticated")
        val token = body.optString("token").trim().ifEmpty { throw HttpError(400, "token is required") }
        val id = tokenDocId(token)
        val now = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())
        val doc = hashMapOf<String, Any?>(
            "id" to id, "token" to token, "platform" to body.optString("platform", "android"),
            "isGuest" to (uid == null), "appVersion" to body.optString("appVersion"), "active" to true,
            "createdAt" to now, "updatedAt" to now, "lastSeenAt" to now,
        )
        body.optString("deviceId").takeIf { it.isNotBlank() }?.let { doc["deviceId"] = it }
        uid?.let { doc["userId"] = it }
        body.optJSONObject("preferences")?.let { p ->
            doc["preferences"] = listOf("orderUpdates", "promotions", "news").associateWith { p.optBoolean(it, true) }
        }
        val batch = db.batch().set(db.collection("deviceTokens").document(id), doc)
        body.optString("previousToken").trim().takeIf { it.isNotEmpty() && it != token }?.let {
            batch.delete(db.collection("deviceTokens").document(tokenDocId(it)))
        }
        batch.commit().result
        return 200 to JSONObject().put("ok", true).put("id", id)
    }

    private fun validateOrder(exchange: HttpExchange, body: JSONObject): Pair<Int, JSONObject> {
        bearerUid(exchange, required = true)
        val nl = body.optString("language") == "nl"
        fun text(en: String, nlText: String) = if (nl) nlText else en
        fun euro(price: Double) = "€" + String.format(Locale.US, "%.2f", price)
        fun name(doc: Map<String, Any>?) = ((doc?.get("name") as? Map<*, *>)?.let { it[if (nl) "nl" else "en"] ?: it["en"] } as? String)

        val issues = JSONArray()
        fun issue(code: String, message: String) = JSONObject().put("code", code).put("message", message).also { issues.put(it) }
        val store = db.collection("settings").document("store").get().result.data.orEmpty()
        val dining = body.optString("diningOption")
        if (store["ordersOpen"] == false) {
            issue("ORDERS_CLOSED", (store["closedOrdersMessage"] as? String)?.trim().orEmpty().ifEmpty {
                text("We are currently not accepting orders.", "We nemen momenteel geen bestellingen aan.")
            })
            return 409 to JSONObject().put("ok", false).put("issues", issues)
        }
        if (dining == "DELIVERY" && store["deliveryEnabled"] == false) {
            issue("DELIVERY_DISABLED", text("Delivery is currently not available.", "Bezorgen is momenteel niet mogelijk."))
        }
        if (dining == "TAKEAWAY" && store["pickupEnabled"] == false) {
            issue("PICKUP_DISABLED", text("Pickup is currently not available.", "Afhalen is momenteel niet mogelijk."))
        }

        val items = body.optJSONArray("items") ?: JSONArray()
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            val productId = item.optString("productId")
            val product = db.collection("products").document(productId).get().result.data
            val productName = name(product) ?: productId
            fun productIssue(code: String, message: String) =
                issue(code, message).put("productId", productId).put("productName", productName)
            when {
                product == null || product["isArchived"] == true ->
                    productIssue("PRODUCT_NOT_FOUND", text("$productName is no longer on the menu.", "$productName staat niet meer op het menu."))
                availability(product) == "sold_out" ->
                    productIssue("PRODUCT_SOLD_OUT", text("$productName is currently sold out.", "$productName is momenteel uitverkocht."))
                availability(product) == "unavailable" ->
                    productIssue("PRODUCT_UNAVAILABLE", text("$productName is currently unavailable.", "$productName is momenteel niet beschikbaar."))
                else -> {
                    var price = (product["basePrice"] as? Number)?.toDouble() ?: 0.0
                    val addonIds = item.optJSONArray("selectedAddonIds") ?: JSONArray()
                    var addonsValid = true
                    for (a in 0 until addonIds.length()) {
                        val addonId = addonIds.getString(a)
                        val addon = db.collection("saucesAndExtras").document(addonId).get().result.data
                        val addonName = name(addon) ?: addonId
                        val code = when {
                            addon == null -> "ADDON_NOT_FOUND"
                            availability(addon) == "sold_out" -> "ADDON_SOLD_OUT"
                            availability(addon) == "unavailable" -> "ADDON_UNAVAILABLE"
                            !allowed(addon, addonId, product, productId) -> "ADDON_NOT_ALLOWED_FOR_PRODUCT"
                            else -> null
                        }
                        if (code == null) {
                            price += ((addon!!["price"] as? Number)?.toDouble() ?: 0.0).coerceAtLeast(0.0)
                            continue
                        }
                        addonsValid = false
                        productIssue(code, text("$addonName for $productName can no longer be ordered.", "$addonName bij $productName kan niet meer besteld worden."))
                            .put("addonId", addonId).put("addonName", addonName)
                    }
                    // Prices are compared in whole cents. A line without add-ons may carry the older
                    // fixed surcharges (cheese 1.00, sauce 0.75), which the request does not name.
                    val submitted = item.optDouble("submittedUnitPrice")
                    val surcharges = if (addonIds.length() == 0) listOf(0.0, 0.75, 1.0, 1.75) else listOf(0.0)
                    if (addonsValid && surcharges.none { Math.round((price + it) * 100) == Math.round(submitted * 100) }) {
                        productIssue("PRICE_CHANGED", text("The price of $productName is now ${euro(price)}.", "De prijs van $productName is nu ${euro(price)}."))
                            .put("submittedUnitPrice", submitted).put("currentUnitPrice", price)
                    }
                }
            }
        }
        return if (issues.length() == 0) 200 to JSONObject().put("ok", true).put("valid", true)
        else 409 to JSONObject().put("ok", false).put("issues", issues)
    }

    /** "available", "sold_out" or "unavailable", from availabilityStatus, else from the older isAvailable flag. */
    private fun availability(doc: Map<String, Any>): String =
        when ((doc["availabilityStatus"] as? String)?.trim()?.lowercase(Locale.ROOT)) {
            "available" -> "available"
            "sold_out", "soldout", "out_of_stock" -> "sold_out"
            "unavailable", "hidden", "disabled" -> "unavailable"
            else -> if (doc["isAvailable"] == false) "sold_out" else "available"
        }

    /** Whether the product's addonMode lets this add-on be chosen with it. */
    private fun allowed(addon: Map<String, Any>, addonId: String, product: Map<String, Any>, productId: String): Boolean {
        val category = (product["category"] as? String ?: "burgers").trim()
        return when ((product["addonMode"] as? String)?.trim()?.lowercase(Locale.ROOT)) {
            "none" -> false
            "custom" -> (product["allowedAddonIds"] as? List<*>).orEmpty().contains(addonId)
            else -> addon["appliesToAllProducts"] != false ||
                (addon["productIds"] as? List<*>).orEmpty().contains(productId) ||
                (addon["categoryIds"] as? List<*>).orEmpty().any { (it as? String).equals(category, ignoreCase = true) }
        }
    }

    /** Sends [data] to [token] through the Cloud Messaging stand-in; gives the message name, null for an unknown token. */
    private fun send(context: Context, projectId: String, token: String, data: Map<String, String>): String? {
        val messageId = UUID.randomUUID().toString()
        if (!FirebaseMessaging.deliver(context, token, RemoteMessage(data, null, messageId))) return null
        return "projects/$projectId/messages/$messageId"
    }

    private fun testPush(context: Context, projectId: String, exchange: HttpExchange, body: JSONObject): Pair<Int, JSONObject> {
        bearerUid(exchange, required = false)
        val token = body.optString("token").trim().ifEmpty { throw HttpError(400, "token is required") }
        val promotions = body.optString("channel") == "promotions"
        val registered = db.collection("deviceTokens").document(tokenDocId(token)).get().result.exists()
        val name = send(
            context, projectId, token,
            mapOf(
                "title" to "GAC Meatbite",
                "body" to "Test notification: push delivery to this device works.",
                "channelId" to if (promotions) PROMOTIONS_CHANNEL else ORDER_CHANNEL,
                "route" to if (promotions) "notifications" else "orders",
                "notificationId" to "test_push",
            ),
        )
        val answer = JSONObject().put("tokenRegisteredInFirestore", registered)
        if (name == null) {
            return 404 to answer.put("ok", false).put("stage", "fcm_send").put("fcmErrorCode", "UNREGISTERED")
                .put("error", "Requested entity was not found.")
        }
        return 200 to answer.put("ok", true).put("stage", "fcm_accepted").put("fcmMessageName", name)
    }

    private fun orderStatusPush(context: Context, projectId: String, exchange: HttpExchange, body: JSONObject): Pair<Int, JSONObject> {
        val uid = bearerUid(exchange, required = true)
        val orderId = body.optString("orderId")
        val status = body.optString("status").ifBlank { throw HttpError(400, "status is required") }
        val order = db.collection("orders").document(orderId).get().result.data
        if (order == null || (order["customer"] as? Map<*, *>)?.get("userId") != uid) throw HttpError(404, "Order not found")
        val tokens = listOfNotNull(order["devicePushToken"] as? String).ifEmpty {
            db.collection("deviceTokens").whereEqualTo("userId", uid).get().result.documents.mapNotNull { it.getString("token") }
        }
        val number = order["orderNumber"]?.toString() ?: orderId
        val nl = body.optString("language") == "nl"
        val received = status.equals("RECEIVED", ignoreCase = true)
        val data = mapOf(
            "type" to "order_status", "orderId" to orderId, "status" to status, "route" to "orders", "channelId" to ORDER_CHANNEL,
            "title" to if (nl) "Bestelling #$number" else "Order #$number",
            "body" to when {
                received && nl -> "We hebben je bestelling ontvangen."
                received -> "We have received your order."
                nl -> "Nieuwe status: ${status.lowercase(Locale.ROOT)}."
                else -> "New status: ${status.lowercase(Locale.ROOT)}."
            },
        )
        val sent = tokens.mapNotNull { send(context, projectId, it, data) }
        if (sent.isEmpty()) throw HttpError(404, "No registered device for this order")
        return 200 to JSONObject().put("ok", true).put("sent", sent.size).put("fcmMessageName", sent.first())
    }
}
