/*
 * Runs push and order flows against the push worker stub served over the stub HTTPS host, which is
 * started before each test and stopped after it. The tests cover several paths: token registration
 * replacing a cached older token, the worker health report, a test push shown on the orders
 * channel, a notification tap route handled once across activity recreation, and the worker's
 * price check refusing an order. Outcomes are read back from Firestore, AuthPushDiagnostics, the
 * app's notification state and Robolectric shadows.
 */
package com.example.notifications

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.data.CartValidationException
import com.example.data.CustomerFirestoreRepository
import com.example.data.OrderRepository
import com.example.diagnostics.AuthPushDiagnostics
import com.example.model.CartValidationIssueCode
import com.example.model.DiningOption
import com.example.model.PaymentMethod
import com.example.onMainLooper
import com.example.stubs.PushWorkerStub
import com.example.stubs.StubHttpsHost
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushWorkerHostTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = FirebaseFirestore.getInstance()

    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun startWorker() = PushWorkerStub.serve(context)

    @After
    fun stopWorker() = StubHttpsHost.stop()

    @Test
    fun tokenRegistrationPostsToTheWorkerWhichKeepsItInPlaceOfThePreviousToken() = runBlocking {
        val user = onMainLooper { FirebaseAuth.getInstance().createUserWithEmailAndPassword("push-register@example.com", "secret123").await().user!! }
        // The id comes from the same computeTokenDocId the registration uses, so the test finds
        // the document whatever the id scheme.
        val oldDoc = db.collection("deviceTokens").document(GacNotificationManager.computeTokenDocId("old-token"))
        oldDoc.set(mapOf("token" to "old-token", "userId" to user.uid)).await()
        // Caching marks "old-token" as this device's previous token, the one registration must
        // replace.
        GacNotificationManager.cacheToken(context, "old-token")

        // The message is checked before token!!, so a failed registration shows its message
        // instead of a bare null error.
        val (token, message) = GacNotificationManager.ensureTokenAndRegisterNow(context)

        // "mode=auth" follows from the user signed in at the start of this test.
        assertTrue(message, message.startsWith("Registered via Worker (mode=auth"))
        val kept = db.collection("deviceTokens").document(GacNotificationManager.computeTokenDocId(token!!)).get().await()
        assertEquals(token, kept.getString("token"))
        assertEquals(user.uid, kept.getString("userId"))
        // The old token's document must be gone, not merely left beside the new one.
        assertFalse(oldDoc.get().await().exists())
        val diagnostics = AuthPushDiagnostics.state.value
        assertEquals("AUTHENTICATED", diagnostics.registrationMode)
        assertEquals("HTTP 200 /api/devices/register OK", diagnostics.lastBackendResponseStatus)
        assertEquals("https://push-worker.example", diagnostics.workerBaseUrl)
        // No Facebook configuration exists in this setup.
        assertTrue(diagnostics.facebookConfigStatus.startsWith("NOT CONFIGURED"))
    }

    @Test
    fun workerHealthReportsTheWorkersProjectAndSecrets() = runBlocking {
        val health = GacNotificationManager.checkWorkerHealth(context)

        // The report ends with the worker's secrets flag; the same string is also stored in the
        // diagnostics state.
        assertTrue(health, health.startsWith("HTTP 200 OK · project=") && health.endsWith("fcmSecrets=true"))
        assertEquals(health, AuthPushDiagnostics.state.value.workerHealthStatus)
    }

    @Test
    fun testPushReachesThisDeviceAndIsShownOnTheOrdersChannel() = runBlocking {
        val app = context as Application
        // Without this permission granted, the notification checked below would not be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // FirebaseApp outlives each test's Application; the messaging stand-in keeps its token in FirebaseApp's context.
        FirebaseApp.clearInstancesForTest()

        val result = GacNotificationManager.sendRealTestPushToThisDevice(context)

        assertTrue(result.toString(), result.ok)
        // The messaging stand-in starts the service as Play services would; Robolectric only records the start.
        val push = generateSequence { shadowOf(app).nextStartedService }.first { it.action == "com.google.firebase.MESSAGING_EVENT" }
        // create then startCommand hands the recorded push intent to the service, as the system
        // would.
        Robolectric.buildService(GacFirebaseMessagingService::class.java, push).create().startCommand(0, 1)
        // Work the service posted to the main thread only runs when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(GacNotificationManager.CHANNEL_ORDER_UPDATES, shown.channelId)
        // The push also sets the in-app foreground alert, whose route points to the orders screen.
        assertEquals("orders", GacNotificationManager.foregroundAlert.value?.route)
    }

    @Test
    fun aTrayTapOpensItsScreenOnceAndNotAgainWhenTheActivityIsRecreated() {
        // The gac_route extra stands for a tap on a tray notification.
        val tap = Intent(context, MainActivity::class.java).putExtra("gac_route", "orders")
        ActivityScenario.launch<MainActivity>(tap).use { scenario ->
            compose.onNodeWithTag("nav_orders").assertIsSelected()

            // recreate keeps the same intent, so an unselected orders tab afterwards shows the
            // route was used once and then consumed.
            scenario.recreate()

            compose.onNodeWithTag("nav_orders").assertIsNotSelected()
        }
    }

    @Test
    fun placingAnOrderWhosePriceTheCatalogueChangedIsRefusedWithTheWorkersIssue() = runBlocking {
        val product = db.collection("products").document("push-check-burger")
        product.set(mapOf("basePrice" to 9.5, "name" to mapOf("en" to "Check Burger", "nl" to "Check Burger"))).await()
        // With no deliveryFee set, the takeaway order carries no fee.
        db.collection("settings").document("store").set(mapOf("ordersOpen" to true)).await()
        val user = onMainLooper { FirebaseAuth.getInstance().createUserWithEmailAndPassword("push-order@example.com", "secret123").await().user!! }
        val repository = CustomerFirestoreRepository(context)
        repository.refreshCatalogFromServer(showRefreshingState = false)
        OrderRepository.clearCart()
        OrderRepository.addToCart(OrderRepository.findLiveProduct("push-check-burger")!!)
        // One cent: inside the app's own check's rounding slack, so only the worker's check in cents sees it.
        product.update(mapOf("basePrice" to 9.51)).await()
        // The user's ID token is passed to placeOrder here, and the refusal below carries the
        // worker's issue.
        val idToken = user.getIdToken(false).await().token

        // assertThrows takes a plain lambda, so the suspending call is wrapped in runBlocking.
        val refused = assertThrows(CartValidationException::class.java) {
            runBlocking {
                repository.placeOrder(user, "Ada", "0612345678", DiningOption.TAKEAWAY, null, PaymentMethod.PAY_ON_PICKUP, null, "en", idToken)
            }
        }

        val issue = refused.validationResult.issues.single()
        assertEquals(CartValidationIssueCode.PRICE_CHANGED, issue.code)
        // The issue reports the exact new price, 9.51.
        assertEquals(9.51, issue.liveUnitPrice!!, 0.0)
        assertEquals("The price of Check Burger is now €9.51.", refused.message)
        // No order document was written for this user.
        assertTrue(db.collection("orders").whereEqualTo("customer.userId", user.uid).get().await().isEmpty)
    }
}
