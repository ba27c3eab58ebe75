package com.example.diagnostics

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthPushDiagnosticsTest {
    @Test
    fun snapshotKeepsTheRecordedDeviceRegistration() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        AuthPushDiagnostics.recordDeviceRegistration(
            context,
            success = true,
            isGuest = false,
            method = "worker",
            message = "Registered via Worker (mode=auth, id=abc...)",
            responseCode = "HTTP 200 /api/devices/register OK",
        )

        AuthPushDiagnostics.refreshSnapshot(context)

        val state = AuthPushDiagnostics.state.value
        assertTrue(state.deviceRegistrationStatus.startsWith("SUCCESS"))
        assertEquals("AUTHENTICATED", state.registrationMode)
        assertEquals("HTTP 200 /api/devices/register OK", state.lastBackendResponseStatus)
        assertEquals("https://push-worker.example", state.workerBaseUrl)
        assertTrue(state.facebookConfigStatus.startsWith("NOT CONFIGURED"))
        assertEquals("NOT_INITIALIZED", state.facebookSdkStatus)
    }
}
