/*
 * Manages push notifications for an Android app on Firebase Cloud Messaging: it creates
 * notification channels, posts local notifications, and keeps the device's FCM token registered in
 * a Firestore deviceTokens collection and with an HTTP push worker. Token handling starts in
 * fetchAndRegisterFcmToken or onTokenRefreshed. These cache the token in private SharedPreferences
 * and pass it to syncTokenWithFirestore, which writes a document keyed by the token's SHA-256. The
 * worker is called over OkHttp when the user is a guest or when that Firestore write fails. The
 * cached token and a generated device id share one preferences file used by every path, while two
 * StateFlows carry a pending navigation route and a foreground alert to the UI. Suspend helpers
 * re-register the token, probe the worker and request a test push, recording each outcome in
 * AuthPushDiagnostics.
 */
package com.example.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.MainActivity
import com.example.R
import com.example.data.FirestoreDiagnostics
import com.example.data.FirestoreOperationType
import com.example.diagnostics.AuthPushDiagnostics
import com.example.model.NotificationPreferences
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

object GacNotificationManager {
    private const val TAG = "GacNotificationManager"
    /**
     * Android keys user-facing channel settings by these ids; resolveChannelId and
     * showNotification only ever yield one of these two, mapping anything else onto them.
     */
    const val CHANNEL_ORDER_UPDATES = "gac_order_updates_v2"
    const val CHANNEL_PROMOTIONS = "gac_promotions_v2"
    /**
     * Alias kept equal to the order-updates channel, so code using CHANNEL_ID posts to the same
     * high-importance channel.
     */
    const val CHANNEL_ID = CHANNEL_ORDER_UPDATES
    /**
     * Used only to delete that channel in ensureNotificationChannels; nothing posts to it.
     */
    const val LEGACY_CHANNEL_ID = "gac_meatbite_alerts"
    /**
     * Intent extra key under which showNotification stores the route that MainActivity receives
     * when the notification is tapped.
     */
    const val EXTRA_NOTIFICATION_ROUTE = "gac_route"
    /**
     * One preferences file holds both the cached token and the device id; unregisterDeviceToken
     * removes only the token key, so the device id survives sign-out.
     */
    private const val PREFS_NAME = "gac_push_prefs"
    private const val KEY_CACHED_TOKEN = "fcm_token"
    private const val KEY_DEVICE_ID = "gac_device_id"

    // Default Worker URL, used when no valid override is supplied.
    private const val DEFAULT_PUBLIC_PUSH_WORKER_URL = "https://push-worker.example"
    /**
     * A single lazily built client serves every worker request, so its connection pool is reused;
     * it is created on the first worker call, not at object load.
     */
    private val httpClient by lazy { OkHttpClient() }
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Holds the latest non-blank route until consumeNavigationRoute clears it; because StateFlow
     * keeps one value and skips assignments equal to it, publishing the same route twice before
     * consumption produces one emission.
     */
    private val _pendingRoute = MutableStateFlow<String?>(null)
    val pendingRoute: StateFlow<String?> = _pendingRoute.asStateFlow()

    /**
     * Holds at most one alert; a newer publishForegroundAlert replaces an undismissed older one
     * rather than queueing it.
     */
    private val _foregroundAlert = MutableStateFlow<IncomingPushNotification?>(null)
    val foregroundAlert: StateFlow<IncomingPushNotification?> = _foregroundAlert.asStateFlow()

    fun publishNavigationRoute(route: String?) {
        // Null, empty and whitespace-only routes leave the current value untouched instead of
        // clearing it; "  orders " is stored as "orders".
        val cleaned = route?.trim()
        if (!cleaned.isNullOrEmpty()) {
            _pendingRoute.value = cleaned
        }
    }

    /**
     * StateFlow replays its current value to each new collector, so clearing after navigation
     * keeps a later collector from handling the same route again.
     */
    fun consumeNavigationRoute() {
        _pendingRoute.value = null
    }

    fun publishForegroundAlert(title: String, body: String, route: String) {
        // The id comes from the current milliseconds, so two alerts with identical text still
        // carry different ids.
        _foregroundAlert.value = IncomingPushNotification(
            id = System.currentTimeMillis().toString(),
            title = title,
            body = body,
            route = route
        )
    }

    fun dismissForegroundAlert() {
        _foregroundAlert.value = null
    }

    /**
     * Delegates unchanged to ensureNotificationChannels.
     */
    fun ensureNotificationChannel(context: Context) {
        ensureNotificationChannels(context)
    }

    fun ensureNotificationChannels(context: Context) {
        // Channels only exist from API 26; on older devices nothing is created and the builder's
        // priority, sound and defaults in showNotification decide behaviour.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Without a NotificationManager service no channel is created and the legacy channel is
        // left alone.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // Order updates use high importance, which lets them appear as heads-up alerts; promotions
        // use default importance.
        val orderChannel = NotificationChannel(
            CHANNEL_ORDER_UPDATES,
            context.getString(R.string.gac_order_updates_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Live GAC Meatbite order confirmations, preparation updates, and delivery alerts"
            setSound(soundUri, audioAttributes)
            enableVibration(true)
            // Android reads this array as alternating off and on durations in milliseconds,
            // starting with the initial delay.
            vibrationPattern = longArrayOf(0, 250, 150, 250)
            enableLights(true)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
        }

        val promoChannel = NotificationChannel(
            CHANNEL_PROMOTIONS,
            context.getString(R.string.gac_promotions_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "GAC Meatbite grill offers, seasonal specials, and restaurant news"
            setSound(soundUri, audioAttributes)
            enableVibration(true)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
        }

        // Creating a channel whose id already exists is permitted, which is why this runs before
        // every notification; the platform keeps the existing channel's sound, vibration and
        // user-chosen importance, so edits above only reach newly created channels.
        manager.createNotificationChannel(orderChannel)
        manager.createNotificationChannel(promoChannel)
        // Any exception from looking up or deleting the legacy channel is swallowed, so the two
        // new channels stay in place either way.
        runCatching {
            if (manager.getNotificationChannel(LEGACY_CHANNEL_ID) != null) {
                manager.deleteNotificationChannel(LEGACY_CHANNEL_ID)
            }
        }
    }

    fun resolveChannelId(data: Map<String, String>, explicitChannelId: String? = null): String {
        // Precedence is the explicit argument, then the data key channelId, then channel_id; a
        // blank value at any step is skipped to the next.
        val explicit = explicitChannelId?.trim()?.takeIf { it.isNotEmpty() }
            ?: data["channelId"]?.trim()?.takeIf { it.isNotEmpty() }
            ?: data["channel_id"]?.trim()?.takeIf { it.isNotEmpty() }
        // Only an exact id match short-circuits; any other explicit value, such as "news", is
        // ignored and the payload fields below decide.
        if (explicit == CHANNEL_ORDER_UPDATES) return CHANNEL_ORDER_UPDATES
        if (explicit == CHANNEL_PROMOTIONS) return CHANNEL_PROMOTIONS

        // Lowercasing with Locale.US keeps comparisons independent of the device locale, where
        // some languages map letters such as i differently.
        val type = data["type"]?.trim()?.lowercase(Locale.US).orEmpty()
        val category = data["category"]?.trim()?.lowercase(Locale.US).orEmpty()
        val route = data["route"]?.trim()?.lowercase(Locale.US).orEmpty()
        // A single match is enough: {"type":"promo","orderId":"17"} becomes an order update
        // because orderId is non-blank, while {"category":"deals"} matches nothing.
        val isOrderUpdate = type == "order_status" ||
            type == "order" ||
            category == "orderupdates" ||
            category == "order_updates" ||
            route == "orders" ||
            !data["orderId"].isNullOrBlank()
        // There is no third outcome; every payload that is not recognised as an order update lands
        // in promotions.
        return if (isOrderUpdate) CHANNEL_ORDER_UPDATES else CHANNEL_PROMOTIONS
    }

    fun computeNotificationTag(data: Map<String, String>, messageId: String?): String? {
        // The tag ties a notification to one order status: orderId "A1" with status "ready" gives
        // "order_A1_ready", so a repeat of that status replaces the visible one while a new status
        // appears separately.
        val orderId = data["orderId"]?.trim().orEmpty()
        val status = data["status"]?.trim().orEmpty()
        val orderTag = if (orderId.isNotEmpty() && status.isNotEmpty()) {
            "order_${orderId}_$status"
        } else {
            null
        }
        // Both orderId and status must be non-blank; with either missing the chain falls to
        // notificationId, then to the trimmed messageId, then null.
        if (orderTag != null) return orderTag
        val notificationId = data["notificationId"]?.trim()?.takeIf { it.isNotEmpty() }
        if (notificationId != null) return notificationId
        return messageId?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun computeNotificationId(data: Map<String, String>, messageId: String?, title: String, body: String): Int {
        // Without any tag the title and body are joined, so identical title and body text map to
        // the same id and replace each other.
        val stableKey = computeNotificationTag(data, messageId) ?: "$title|$body"
        val hash = stableKey.hashCode()
        // abs(Int.MIN_VALUE) overflows back to a negative number, so that hash becomes 1;
        // coerceAtLeast turns a hash of 0 into 1, and a hash of -42 gives 42.
        return if (hash == Int.MIN_VALUE) 1 else kotlin.math.abs(hash).coerceAtLeast(1)
    }

    fun hasNotificationPermission(context: Context): Boolean {
        // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so older devices are
        // treated as granted without a check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    // ─── Device identity ────────────────────────────────────────────────────

    fun getOrCreateDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A stored id is returned trimmed; a missing, empty or whitespace-only value is treated as
        // absent and replaced with a new random UUID.
        prefs.getString(KEY_DEVICE_ID, null)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        val newId = UUID.randomUUID().toString()
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // later reads in this process already see the new id.
        prefs.edit().putString(KEY_DEVICE_ID, newId).apply()
        return newId
    }

    fun cacheToken(context: Context, token: String) {
        // No blank check happens here; a blank token is stored as empty and getCachedToken then
        // reports it as null.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_CACHED_TOKEN, token.trim()).apply()
    }

    fun getCachedToken(context: Context): String? {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_CACHED_TOKEN, null)?.trim()?.takeIf { it.isNotEmpty() }
    }

    // ─── FCM token fetch + register ─────────────────────────────────────────

    private fun ensureFirebaseAppInitialized(context: Context): Boolean {
        // Any already initialised FirebaseApp counts as success without touching initialisation.
        if (FirebaseApp.getApps(context).isNotEmpty()) return true
        // Manual fallback when no FirebaseApp has been initialized yet.
        return runCatching {
            // initializeApp returns null when no default options can be loaded; the result is true
            // if it returned an app or any app exists afterwards, and any thrown exception yields
            // false.
            FirebaseApp.initializeApp(context.applicationContext) != null ||
                FirebaseApp.getApps(context).isNotEmpty()
        }.getOrDefault(false)
    }

    fun fetchAndRegisterFcmToken(context: Context) {
        // The application context is kept because the Task listeners below can fire after the
        // calling component is gone.
        val appContext = context.applicationContext
        if (!ensureFirebaseAppInitialized(appContext)) {
            Log.d(TAG, "FirebaseApp not initialized (google-services.json pending); skipping FCM token fetch.")
            AuthPushDiagnostics.recordTokenFetchError(appContext, "FirebaseApp not initialized (app/google-services.json missing)")
            return
        }
        // The token arrives asynchronously; this method returns before either listener runs, and
        // Task listeners added this way run on the main thread.
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                if (token.isNullOrBlank()) return@addOnSuccessListener
                val cleanToken = token.trim()
                // The old cached value must be read before cacheToken overwrites it, otherwise a
                // rotated token could never be detected.
                val existing = getCachedToken(appContext)
                cacheToken(appContext, cleanToken)
                AuthPushDiagnostics.recordTokenGenerated(appContext, cleanToken)
                // With "A" cached and "B" fetched, "A" is passed as previousToken; with "B"
                // already cached, or nothing cached, null is passed.
                val rotated = if (existing != null && existing != cleanToken) existing else null
                syncTokenWithFirestore(appContext, cleanToken, previousToken = rotated)
            }
            .addOnFailureListener { error ->
                Log.w(TAG, "Failed to retrieve FCM registration token", error)
                AuthPushDiagnostics.recordTokenFetchError(appContext, error.localizedMessage ?: error.javaClass.simpleName)
            }
    }

    /**
     * Caches and syncs a refreshed FCM token. An explicit [previousToken]
     * takes precedence over the cached token.
     */
    fun onTokenRefreshed(context: Context, newToken: String, previousToken: String? = null) {
        val appContext = context.applicationContext
        // A blank new token returns before anything is cached or synced.
        val cleanNew = newToken.trim()
        if (cleanNew.isEmpty()) return
        // An equal or blank previous token is dropped: with previousToken null, "A" cached and
        // newToken "A", prev becomes null and no old document is deleted.
        val prev = (previousToken ?: getCachedToken(appContext))?.trim()?.takeIf { it.isNotEmpty() && it != cleanNew }
        cacheToken(appContext, cleanNew)
        AuthPushDiagnostics.recordTokenGenerated(appContext, cleanNew)
        syncTokenWithFirestore(appContext, cleanNew, previousToken = prev)
    }

    /**
     * Syncs the cached token. If no token is cached yet,
     * [fetchAndRegisterFcmToken] is called, which triggers the full sync
     * once the token callback fires.
     */
    fun syncCurrentTokenWithFirestore(context: Context, preferences: NotificationPreferences? = null) {
        // When no token is cached, the preferences argument is not carried into the fetch path, so
        // that sync runs without them.
        val token = getCachedToken(context)
        if (token == null) {
            fetchAndRegisterFcmToken(context)
            return
        }
        syncTokenWithFirestore(context, token, preferences = preferences, previousToken = null)
    }

    /**
     * Deterministic Firestore doc id for an FCM token: the SHA-256 hex of the
     * trimmed token.
     *
     * Pure helper so it can be unit tested without a live Firebase or
     * Context. The same form is used for `previousToken` cleanup.
     */
    internal fun computeTokenDocId(token: String): String {
        // Trimming first makes " abc " and "abc" share one document; the result is always 64
        // lowercase hex characters.
        val cleanToken = token.trim()
        return sha256Hex(cleanToken)
    }

    /**
     * Build the Firestore payload for a `deviceTokens/{docId}` write.
     *
     * Always present: id, token, platform ("android"), isGuest, appVersion,
     * active, createdAt, updatedAt, lastSeenAt.
     * Optional: deviceId, userId and email (authenticated mode only) and
     * preferences (defaulted to all-enabled in guest mode).
     *
     * Pure helper — does not touch Firestore, so it is unit-testable.
     */
    internal fun buildDeviceTokenPayload(
        token: String,
        userId: String? = null,
        email: String? = null,
        appVersion: String = "1.0.30",
        preferences: NotificationPreferences? = null,
        nowIso: String = currentIsoUtcTimestamp(),
        deviceId: String? = null,
        isGuest: Boolean = userId.isNullOrBlank()
    ): HashMap<String, Any> {
        // The token is trimmed again here because this helper is also called directly, not only
        // from syncTokenWithFirestore.
        val cleanToken = token.trim()
        val docId = computeTokenDocId(cleanToken)
        // A blank or whitespace-only userId counts as no user.
        val cleanUid = userId?.trim()?.takeIf { it.isNotEmpty() }
        // Force guest mode whenever there is no userId, even if the caller
        // passed false.
        val effectiveIsGuest = isGuest || cleanUid == null
        // createdAt, updatedAt and lastSeenAt all receive the same nowIso value within one
        // payload.
        val payload = hashMapOf<String, Any>(
            "id" to docId,
            "token" to cleanToken,
            "platform" to "android",
            "isGuest" to effectiveIsGuest,
            "appVersion" to appVersion,
            "active" to true,
            "createdAt" to nowIso,
            "updatedAt" to nowIso,
            "lastSeenAt" to nowIso
        )
        // The deviceId key is omitted entirely when the id is null or blank.
        deviceId?.trim()?.takeIf { it.isNotEmpty() }?.let { payload["deviceId"] = it }

        // Authenticated mode: attach userId and, when not blank, the email.
        if (!effectiveIsGuest && cleanUid != null) {
            payload["userId"] = cleanUid
            email?.trim()?.takeIf { it.isNotBlank() }?.let { payload["email"] = it }
        }

        // A guest with no preferences gets all three enabled; an authenticated user with null
        // preferences gets no preferences key at all.
        val effectivePrefs =
            preferences ?: if (effectiveIsGuest) NotificationPreferences(true, true, true) else null
        effectivePrefs?.let {
            payload["preferences"] = hashMapOf(
                "orderUpdates" to it.orderUpdates,
                "promotions" to it.promotions,
                "news" to it.news
            )
        }

        return payload
    }

    /**
     * Asynchronous: the method returns after starting Firestore and worker work, and results
     * surface only through diagnostics and logs.
     */
    fun syncTokenWithFirestore(
        context: Context,
        token: String,
        preferences: NotificationPreferences? = null,
        previousToken: String? = null
    ) {
        val appContext = context.applicationContext
        val cleanToken = token.trim()
        // Blank tokens and an uninitialised Firebase end the call silently, without recording
        // diagnostics.
        if (cleanToken.isEmpty()) return
        if (!ensureFirebaseAppInitialized(appContext)) return

        // Read the current FirebaseAuth user. If FirebaseAuth is unavailable,
        // fall back to guest mode.
        val firebaseUser: FirebaseUser? = try {
            FirebaseAuth.getInstance().currentUser
        } catch (error: Exception) {
            Log.w(TAG, "FirebaseAuth unavailable while syncing FCM token; proceeding in guest mode", error)
            null
        }

        // Creates and stores a device id on first use, so every registration carries one.
        val deviceId = getOrCreateDeviceId(appContext)
        val docId = computeTokenDocId(cleanToken)
        val docPath = "deviceTokens/$docId"
        // Guest means no signed-in user, including when FirebaseAuth threw above.
        val isGuest = firebaseUser == null

        val data = buildDeviceTokenPayload(
            token = cleanToken,
            userId = firebaseUser?.uid,
            email = firebaseUser?.email,
            preferences = preferences,
            deviceId = deviceId,
            isGuest = isGuest
        )

        // If the token rotated, delete the previous token's doc
        // (best effort, signed-in users only).
        val prev = previousToken?.trim()
            ?.takeIf { it.isNotEmpty() && it != cleanToken }
        if (prev != null && firebaseUser != null) {
            val prevDocId = computeTokenDocId(prev)
            FirebaseFirestore.getInstance().collection("deviceTokens").document(prevDocId)
                .delete()
                .addOnFailureListener { /* ignored — best effort */ }
        }

        // Worker fallback shared by both paths below.
        fun registerViaWorkerFallback(forceGuestMode: Boolean) {
            registerTokenViaWorkerFallback(
                context = appContext,
                token = cleanToken,
                previousToken = prev,
                deviceId = deviceId,
                preferences = preferences,
                forceGuestMode = forceGuestMode,
                firebaseUser = firebaseUser
            )
        }

        // The worker request is enqueued first and the Firestore write started right after;
        // neither waits for the other, so both may succeed.
        if (isGuest) {
            // Guest mode: register through the Worker, then also try a
            // direct Firestore write.
            registerViaWorkerFallback(forceGuestMode = true)
            FirebaseFirestore.getInstance().collection("deviceTokens").document(docId)
                .set(data)
                .addOnSuccessListener {
                    Log.d(TAG, "Direct guest Firestore deviceTokens/$docId sync also succeeded")
                }
                .addOnFailureListener { error ->
                    // Only logged; the Worker path handles guest registration.
                    Log.d(TAG, "Direct guest Firestore write skipped/denied (Worker path active): ${error.message}")
                }
            return
        }

        // Authenticated path: write directly to Firestore.
        FirebaseFirestore.getInstance().collection("deviceTokens").document(docId)
            .set(data)
            .addOnSuccessListener {
                // Only the first 10 characters of the document id and 6 of the uid reach the
                // diagnostics message.
                val redactedDocId = docId.take(10)
                val redactedUid = firebaseUser?.uid?.take(6)
                val successMessage = "Saved deviceTokens/${redactedDocId}... (uid=$redactedUid...)"
                AuthPushDiagnostics.recordDeviceRegistration(
                    appContext,
                    success = true,
                    isGuest = isGuest,
                    method = "firestore",
                    message = successMessage,
                    responseCode = "Firestore WRITE OK"
                )
            }
            .addOnFailureListener { error ->
                // Fall back to the Worker, then report the Firestore error.
                registerViaWorkerFallback(forceGuestMode = false)
                // forceGuestMode false lets the worker path try the user's ID token; the Firestore
                // error is reported after the worker request has been enqueued.
                FirestoreDiagnostics.handleFirestoreError(
                    error,
                    FirestoreOperationType.WRITE,
                    docPath,
                    appContext
                )
            }
    }

    /**
     * Re-registers the current FCM token in guest mode for a signed-in user,
     * keeping the device registered instead of deleting the doc.
     */
    fun detachUserFromDeviceToken(context: Context) {
        val appContext = context.applicationContext
        // Without a cached token there is nothing to detach, so the call returns before any
        // Firestore work.
        val token = getCachedToken(appContext) ?: return
        if (!ensureFirebaseAppInitialized(appContext)) return
        // If no user is signed in, or FirebaseAuth throws, the method returns without writing.
        val firebaseUser = try {
            FirebaseAuth.getInstance().currentUser
        } catch (_: Exception) {
            null
        } ?: return
        val deviceId = getOrCreateDeviceId(appContext)
        val docId = computeTokenDocId(token)
        val docPath = "deviceTokens/$docId"
        // Drop the userId/email pair and fall back to guest mode.
        val data = buildDeviceTokenPayload(
            token = token,
            deviceId = deviceId,
            isGuest = true
        )
        // set without merge options replaces the whole document, which is what removes the earlier
        // userId and email and resets preferences to the all-enabled guest default.
        FirebaseFirestore.getInstance().collection("deviceTokens").document(docId)
            .set(data)
            .addOnSuccessListener {
                AuthPushDiagnostics.recordDeviceRegistration(
                    appContext,
                    success = true,
                    isGuest = true,
                    method = "firestore",
                    message = "Detached user; device remains registered in guest mode",
                    responseCode = "Firestore WRITE OK"
                )
            }
            .addOnFailureListener { error ->
                // Fall back to the Worker, then report the Firestore error.
                registerTokenViaWorkerFallback(
                    context = appContext,
                    token = token,
                    previousToken = null,
                    deviceId = deviceId,
                    preferences = null,
                    forceGuestMode = true,
                    firebaseUser = firebaseUser
                )
                FirestoreDiagnostics.handleFirestoreError(error, FirestoreOperationType.WRITE, docPath, appContext)
            }
    }

    /**
     * Deletes the FCM token doc when a user is signed in, and always clears
     * the locally cached token.
     */
    fun unregisterDeviceToken(context: Context) {
        val appContext = context.applicationContext
        // Without a cached token the method returns before clearing anything.
        val token = getCachedToken(appContext) ?: return
        if (ensureFirebaseAppInitialized(appContext)) {
            val firebaseUser = try {
                FirebaseAuth.getInstance().currentUser
            } catch (_: Exception) {
                null
            }
            // Guests' documents are not deleted here; only a signed-in user triggers the delete.
            if (firebaseUser != null) {
                val docId = computeTokenDocId(token)
                val docPath = "deviceTokens/$docId"
                FirebaseFirestore.getInstance().collection("deviceTokens").document(docId)
                    .delete()
                    .addOnFailureListener { error ->
                        FirestoreDiagnostics.handleFirestoreError(error, FirestoreOperationType.DELETE, docPath, appContext)
                    }
            }
        }

        // The cached token is removed at once, whether or not the asynchronous delete later
        // succeeds; the device id key stays.
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().remove(KEY_CACHED_TOKEN).apply()
    }

    /**
     * Resolve the Worker base URL. Falls back to
     * [DEFAULT_PUBLIC_PUSH_WORKER_URL] when [rawOverride] is empty, looks
     * like a placeholder, or is not an https URL.
     */
    internal fun resolveWorkerBaseUrl(
        rawOverride: String = DEFAULT_PUBLIC_PUSH_WORKER_URL
    ): String? {
        val candidate = rawOverride.trim()
        val resolved = when {
            candidate.isEmpty() -> DEFAULT_PUBLIC_PUSH_WORKER_URL
            candidate.contains("<") -> DEFAULT_PUBLIC_PUSH_WORKER_URL
            candidate.contains("YOUR_") -> DEFAULT_PUBLIC_PUSH_WORKER_URL
            !candidate.startsWith("https://") -> DEFAULT_PUBLIC_PUSH_WORKER_URL
            else -> candidate
        }
        // All trailing slashes are removed, so appending "/api/..." or "/health" yields a single
        // slash.
        return resolved.trimEnd('/')
    }

    /**
     * Asynchronous fallback registration; the outcome is only recorded in AuthPushDiagnostics,
     * with no retry on any failure.
     */
    private fun registerTokenViaWorkerFallback(
        context: Context,
        token: String,
        previousToken: String?,
        deviceId: String,
        preferences: NotificationPreferences?,
        forceGuestMode: Boolean,
        firebaseUser: FirebaseUser?
    ) {
        val appContext = context.applicationContext
        val base = resolveWorkerBaseUrl()
        if (base == null) {
            AuthPushDiagnostics.recordDeviceRegistration(
                appContext,
                success = false,
                isGuest = forceGuestMode || firebaseUser == null,
                method = "worker",
                message = "Push Worker URL is not configured",
                responseCode = "NO_WORKER_URL"
            )
            return
        }
        // The same register endpoint is used by ensureTokenAndRegisterNow.
        val endpoint = "$base/api/devices/register"

        // Builds and enqueues one POST; a null or blank idToken means the request goes out in
        // guest mode without an Authorization header.
        fun executePost(idToken: String?) {
            val body = JSONObject().apply {
                put("token", token)
                put("platform", "android")
                put("deviceId", deviceId)
                put("appVersion", "1.0.30")
                // Mode follows the same rule as isGuest below: forced guest or no ID token gives
                // "guest".
                put("mode", if (forceGuestMode || idToken.isNullOrBlank()) "guest" else "authenticated")
                // The previous token is sent only when non-blank so the worker can act on the
                // rotated token.
                if (!previousToken.isNullOrBlank()) put("previousToken", previousToken)
                if (preferences != null) {
                    // Preferences are nested as their own JSON object and omitted entirely when
                    // null.
                    put(
                        "preferences",
                        JSONObject().apply {
                            put("orderUpdates", preferences.orderUpdates)
                            put("promotions", preferences.promotions)
                            put("news", preferences.news)
                        }
                    )
                }
            }

            val builder = Request.Builder()
                .url(endpoint)
                .post(body.toString().toRequestBody(jsonMediaType))
            // With forceGuestMode true the ID token branch below is never taken, so the header is
            // only set on the authenticated path.
            if (!idToken.isNullOrBlank()) {
                builder.header("Authorization", "Bearer $idToken")
            }

            val isGuest = forceGuestMode || idToken.isNullOrBlank()

            // enqueue returns immediately; the callback runs on an OkHttp background thread.
            httpClient.newCall(builder.build()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.w(TAG, "Worker device token registration failed", e)
                    AuthPushDiagnostics.recordDeviceRegistration(
                        appContext,
                        success = false,
                        isGuest = isGuest,
                        method = "worker",
                        message = "Network error: ${e.localizedMessage ?: e.javaClass.simpleName}",
                        responseCode = "NETWORK_ERROR"
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response and its body after reading, on both success and
                    // failure branches.
                    response.use {
                        // A failure to read the body becomes an empty string, and a non-JSON body
                        // leaves parsed null.
                        val rawBody = runCatching { it.body?.string().orEmpty() }.getOrDefault("")
                        val parsed = runCatching { JSONObject(rawBody) }.getOrNull()
                        if (it.isSuccessful) {
                            // The id comes from "id", else "tokenId", else empty; an empty id is
                            // shown as "ok", and a long one is cut to 10 characters.
                            val id = parsed?.optString("id")?.takeIf { value -> value.isNotBlank() }
                                ?: parsed?.optString("tokenId").orEmpty()
                            val responseCode = "HTTP ${it.code} /api/devices/register OK"
                            AuthPushDiagnostics.recordDeviceRegistration(
                                appContext,
                                success = true,
                                isGuest = isGuest,
                                method = "worker",
                                message = "Registered via Worker (id=${id.take(10).ifBlank { "ok" }}...)",
                                responseCode = responseCode
                            )
                        } else {
                            // The message prefers the JSON "error" field, then up to 140
                            // characters of raw body, then "HTTP <code>" for an empty body.
                            val message = parsed?.optString("error")?.takeIf { value -> value.isNotBlank() }
                                ?: rawBody.take(140).ifBlank { "HTTP ${it.code}" }
                            Log.w(TAG, "Worker device token registration returned HTTP ${it.code}: $message")
                            AuthPushDiagnostics.recordDeviceRegistration(
                                appContext,
                                success = false,
                                isGuest = isGuest,
                                method = "worker",
                                message = "HTTP ${it.code}: $message",
                                responseCode = "HTTP ${it.code} /api/devices/register FAIL"
                            )
                        }
                    }
                }
            })
        }

        // getIdToken(false) returns the cached ID token unless it has expired; if obtaining it
        // fails, the post still goes out, but in guest mode.
        if (firebaseUser != null && !forceGuestMode) {
            // Authenticated path: obtain an ID token, then POST.
            firebaseUser.getIdToken(false)
                .addOnSuccessListener { tokenResult: GetTokenResult ->
                    executePost(tokenResult.token)
                }
                .addOnFailureListener {
                    // No ID token available: post without one, in guest mode.
                    executePost(null)
                }
        } else {
            // Forced guest mode or no signed-in user posts without an ID token.
            executePost(null)
        }
    }

    /**
     * Probes the push Worker health endpoint and summarizes the project id,
     * FCM secrets readiness and private key status from its JSON reply.
     */
    suspend fun checkWorkerHealth(context: Context): String = withContext(Dispatchers.IO) {
        // The health URL is the resolved base plus "/health".
        val base = resolveWorkerBaseUrl()
            ?: return@withContext "FAIL: Push Worker URL not configured"
        val req = Request.Builder().url("$base/health").get().build()
        val result = runCatching {
            // execute blocks the calling thread, which is why the whole function runs on
            // Dispatchers.IO.
            httpClient.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                val json = runCatching { JSONObject(text) }.getOrNull()
                if (resp.isSuccessful && json != null) {
                    val project = json.optString("projectId", "unknown")
                    val hasSecrets = json.optBoolean("secretsConfigured", false)
                    val pkStatus = json.optString("privateKeyStatus", "")
                    // A three-state check: a missing privateKeyFormatValid key gives null and no
                    // hint, false adds the status or "INVALID", true adds "privateKey=VALID".
                    val pkValid = if (json.has("privateKeyFormatValid")) json.optBoolean("privateKeyFormatValid", false) else null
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

        // The same result string is both recorded and returned, whether it reports success, an
        // HTTP failure or a network error.
        AuthPushDiagnostics.recordWorkerHealth(result)
        AuthPushDiagnostics.refreshSnapshot(context.applicationContext)
        result
    }

    /**
     * Synchronous counterpart of the token and worker flow; returns the token it used (null if
     * none) and a human-readable outcome message.
     */
    suspend fun ensureTokenAndRegisterNow(context: Context): Pair<String?, String> = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext

        if (!ensureFirebaseAppInitialized(appContext)) {
            val err = "FirebaseApp not initialized (google-services.json missing)"
            AuthPushDiagnostics.recordTokenFetchError(appContext, err)
            return@withContext Pair(null, err)
        }

        // await suspends until FirebaseMessaging delivers the token; a thrown error is recorded
        // and handled below.
        val fetchedToken = runCatching {
            FirebaseMessaging.getInstance().token.await()?.trim()
        }.getOrElse { e ->
            AuthPushDiagnostics.recordTokenFetchError(appContext, e.localizedMessage ?: e.javaClass.simpleName)
            // On fetch failure the cached token is used instead, and that fallback is still null
            // when nothing was cached.
            getCachedToken(appContext)
        }

        if (fetchedToken.isNullOrBlank()) {
            return@withContext Pair(null, "FCM token unavailable (check Google Play Services & google-services.json)")
        }

        // Computed after the fetch: cached "A" and fetched "B" gives "A"; when the fetch fell back
        // to the cache the two match and previous is null.
        val previous = getCachedToken(appContext)?.takeIf { it != fetchedToken }
        cacheToken(appContext, fetchedToken)
        AuthPushDiagnostics.recordTokenGenerated(appContext, fetchedToken)

        val user = runCatching { FirebaseAuth.getInstance().currentUser }.getOrNull()
        // Any failure fetching the ID token yields null, which switches the registration to guest
        // mode.
        val firebaseIdToken = runCatching {
            user?.getIdToken(false)?.await()?.token
        }.getOrNull()
        val guest = user == null || firebaseIdToken.isNullOrBlank()

        val deviceId = getOrCreateDeviceId(appContext)
        val base = resolveWorkerBaseUrl()
            ?: return@withContext Pair(fetchedToken, "Push Worker URL not configured")

        // Unlike the fallback path, this body never includes preferences.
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
            .post(body.toString().toRequestBody(jsonMediaType))
        if (!firebaseIdToken.isNullOrBlank()) {
            requestBuilder.header("Authorization", "Bearer $firebaseIdToken")
        }

        // Any exception, such as a network failure, is turned into a message and a NETWORK_ERROR
        // diagnostic rather than thrown.
        val msg = runCatching {
            httpClient.newCall(requestBuilder.build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                val json = runCatching { JSONObject(text) }.getOrNull()
                // A successful response whose body is not JSON still counts as success, with the
                // id shown as "ok".
                if (resp.isSuccessful) {
                    val id = json?.optString("id")?.takeIf { it.isNotBlank() }
                        ?: json?.optString("tokenId")
                    val shortId = id?.take(10).orEmpty()
                    val mode = if (guest) "guest" else "auth"
                    val message = "Registered via Worker (mode=$mode, id=${shortId.ifBlank { "ok" }}...)"
                    AuthPushDiagnostics.recordDeviceRegistration(
                        appContext,
                        true,
                        guest,
                        "worker",
                        message,
                        "HTTP ${resp.code} /api/devices/register OK"
                    )
                    message
                } else {
                    // Failure text prefers the JSON "error" field, else up to 140 characters of
                    // the raw body.
                    val err = json?.optString("error")?.takeIf { it.isNotBlank() } ?: text.take(140)
                    val message = "Registration failed (HTTP ${resp.code}): $err"
                    AuthPushDiagnostics.recordDeviceRegistration(
                        appContext,
                        false,
                        guest,
                        "worker",
                        "HTTP ${resp.code}: $err",
                        "HTTP ${resp.code} /api/devices/register FAIL"
                    )
                    message
                }
            }
        }.getOrElse { e ->
            val message = "Network error: ${e.localizedMessage ?: e.javaClass.simpleName}"
            // Network failures are recorded with the guest flag already decided above.
            AuthPushDiagnostics.recordDeviceRegistration(
                appContext,
                false,
                guest,
                "worker",
                message,
                "NETWORK_ERROR"
            )
            message
        }

        // Refreshes the diagnostics snapshot once, after whichever outcome was recorded.
        AuthPushDiagnostics.refreshSnapshot(appContext)
        Pair(fetchedToken, msg)
    }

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
        // Registration always runs first; its summary becomes the error when no token is
        // available.
        val (token, regSummary) = ensureTokenAndRegisterNow(appContext)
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

        // Resolving the base again mirrors the registration step.
        val workerBase = resolveWorkerBaseUrl()
        if (workerBase == null) {
            return@withContext TestPushDiagnosticResult(
                ok = false,
                stage = "worker_not_configured",
                httpStatus = 0,
                error = "Push Worker URL not configured",
            ).also {
                // error was set to a non-null string just above, so the non-null assertion holds.
                AuthPushDiagnostics.recordTestPushResult(appContext, "NO_WORKER_URL", it.error!!, failure = true)
            }
        }

        // Signed-out users or a failed ID token fetch leave idToken null, and the test request is
        // then sent without an Authorization header.
        val idToken = runCatching {
            FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.await()?.token
        }.getOrNull()

        val deviceId = getOrCreateDeviceId(appContext)
        val body = JSONObject().apply {
            put("token", token)
            put("deviceId", deviceId)
            // Only "promotions" is passed through; every other channel value is sent as
            // "order_updates".
            put("channel", if (channel == "promotions") "promotions" else "order_updates")
        }.toString()

        val req = Request.Builder()
            .url("$workerBase/api/push/test-device")
            .post(body.toRequestBody(jsonMediaType))

        if (!idToken.isNullOrBlank()) {
            req.header("Authorization", "Bearer $idToken")
        }

        val result = runCatching {
            httpClient.newCall(req.build()).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                val json = runCatching { JSONObject(raw) }.getOrNull()
                when {
                    // A 404 without a stage field is read as the endpoint being absent; a 404 that
                    // carries a stage falls to the general branch.
                    response.code == 404 && json?.optString("stage").isNullOrBlank() ->
                        TestPushDiagnosticResult(
                            ok = false,
                            stage = "worker_endpoint_not_deployed",
                            httpStatus = 404,
                            error = "Worker /api/push/test-device returned HTTP 404. Redeploy packages/push-worker to Cloudflare.",
                        )
                    else -> {
                        // Success needs both a JSON "ok" of true and a 2xx status; a 200 with
                        // "ok": false counts as failure.
                        val ok = json?.optBoolean("ok", false) == true && response.isSuccessful
                        // Stage falls back to "fcm_accepted" or "http_<code>";
                        // tokenRegisteredInFirestore defaults to ok when the key is absent and to
                        // false when the body is not JSON.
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

        // The summary shows the raw channel argument, which can differ from the normalised value
        // sent in the request.
        val summary = if (result.ok) {
            "FCM ACCEPTED · msg=${result.fcmMessageName ?: "ok"} · channel=$channel"
        } else {
            buildString {
                append("FAIL stage=${result.stage}")
                result.fcmErrorCode?.let { append(" fcmCode=$it") }
                result.error?.let { append(" — $it") }
            }
        }
        // Every outcome, including network errors, is recorded with its HTTP status, 0 when no
        // response arrived.
        AuthPushDiagnostics.recordTestPushResult(
            appContext,
            outcome = "HTTP ${result.httpStatus} (${result.stage})",
            detail = summary,
            failure = !result.ok,
        )
        AuthPushDiagnostics.refreshSnapshot(appContext)
        result
    }

    /**
     * Display a local notification with the given content.
     *
     * Permission failures never crash the app: a missing POST_NOTIFICATIONS
     * permission, app notifications disabled in system settings, or a
     * blocked channel (API 26+) are recorded in [AuthPushDiagnostics] and
     * the call returns without posting. A SecurityException from notify()
     * is caught and recorded as well.
     *
     * If [notificationTag] is not blank, the tagged notify() is used so a
     * later notification with the same tag and id replaces the visible one
     * instead of stacking.
     */
    fun showNotification(
        context: Context,
        title: String,
        body: String,
        route: String,
        channelId: String = CHANNEL_ORDER_UPDATES,
        notificationId: Int = (System.currentTimeMillis() % Int.MAX_VALUE.toLong()).toInt().coerceAtLeast(1),
        notificationTag: String? = null
    ) {
        // Channels are created before notify so the notification never targets a channel that does
        // not exist yet.
        ensureNotificationChannels(context)
        // Permission gate — POST_NOTIFICATIONS.
        if (!hasNotificationPermission(context)) {
            AuthPushDiagnostics.recordPushError(
                context,
                "Notification suppressed: Android POST_NOTIFICATIONS permission DENIED"
            )
            return
        }
        // Any channel id other than the promotions id is posted to order updates.
        val resolvedChannel = if (channelId == CHANNEL_PROMOTIONS) CHANNEL_PROMOTIONS else CHANNEL_ORDER_UPDATES
        val nmCompat = NotificationManagerCompat.from(context)
        // NotificationManagerCompat-level gate.
        if (!nmCompat.areNotificationsEnabled()) {
            AuthPushDiagnostics.recordPushError(
                context,
                "Notification suppressed: App notifications are disabled in Android System Settings"
            )
            return
        }
        // Channel-level gate for API 26+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val sysNm = context.getSystemService(NotificationManager::class.java)
            val channel = sysNm?.getNotificationChannel(resolvedChannel)
            // A channel that cannot be found is not treated as blocked and posting continues.
            if (channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE) {
                AuthPushDiagnostics.recordPushError(
                    context,
                    "Notification suppressed: Channel '$resolvedChannel' is blocked (IMPORTANCE_NONE) in Android Settings"
                )
                return
            }
        }
        val isOrderUpdate = resolvedChannel == CHANNEL_ORDER_UPDATES
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // CLEAR_TOP with SINGLE_TOP lets an existing MainActivity at the top receive the route
        // through onNewIntent, and NEW_TASK allows starting from a non-activity context.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra(EXTRA_NOTIFICATION_ROUTE, route)
        }
        // Using notificationId as the request code gives each id its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes the route extra when an id is reused, and a mutability
        // flag is required from API 31.
        val pendingIntent = PendingIntent.getActivity(
            context, notificationId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Priority, sound and defaults affect only devices below API 26; on newer devices the
        // channel's importance and sound apply.
        val builder = NotificationCompat.Builder(context, resolvedChannel)
            .setSmallIcon(R.drawable.ic_stat_gac_notification)
            .setColor(ContextCompat.getColor(context, R.color.gac_notification_accent))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(if (isOrderUpdate) NotificationCompat.CATEGORY_STATUS else NotificationCompat.CATEGORY_PROMO)
            .setPriority(if (isOrderUpdate) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setSound(soundUri)
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        // setOnlyAlertOnce(false) makes a replacement with the same tag and id alert again rather
        // than updating silently.
        val notification = builder
            .setOnlyAlertOnce(false)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        try {
            if (notificationTag.isNullOrBlank()) {
                nmCompat.notify(notificationId, notification)
            } else {
                nmCompat.notify(notificationTag, notificationId, notification)
            }
            // Only recorded as displayed once notify() returned without throwing.
            AuthPushDiagnostics.recordNotificationDisplayed(
                context = context,
                channel = resolvedChannel,
                notificationId = notificationId
            )
        } catch (error: SecurityException) {
            Log.w(TAG, "Notification permission missing when posting notification", error)
            AuthPushDiagnostics.recordPushError(
                context,
                "Notification SecurityException: " +
                    (error.localizedMessage ?: "POST_NOTIFICATIONS missing")
            )
        }
    }

    private fun sha256Hex(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(input.toByteArray(Charsets.UTF_8))
        // %02x on a byte prints two hex digits, with negative bytes in two's complement form, so
        // -1 becomes "ff" and the output length is twice the byte count.
        return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    private fun currentIsoUtcTimestamp(): String {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe; the
        // literal 'Z' is accurate only because the time zone is set to UTC on the next line.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(Date())
    }
}
