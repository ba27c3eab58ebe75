/*
 * Checks the update path end to end. version.json and an APK are written to a temporary folder
 * that is passed to UpdateHostStub.serve. AppUpdateViewModel then finds the newer version and
 * downloads the APK, and ApkInstaller starts the installer. awaitStatus reads the view model's
 * status while running the main looper, and the host is stopped after each test.
 */
package com.example.update

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.stubs.StubHttpsHost
import com.example.stubs.UpdateHostStub
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateHostTest {
    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun stopHost() = StubHttpsHost.stop()

    /**
     * Polls for up to 20,000 ms, idling the main looper every 10 ms so that posted work runs. It
     * returns early on any Error so the assertion message shows it; on timeout it returns the last
     * status seen.
     */
    private fun AppUpdateViewModel.awaitStatus(done: (AppUpdateStatus) -> Boolean): AppUpdateStatus {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val status = uiState.value.status
            if (done(status) || status is AppUpdateStatus.Error) return status
            Thread.sleep(10)
        }
        return uiState.value.status
    }

    @Test
    fun updateCheckFindsNewerVersionJsonTheDownloadPassesItsChecksAndOpensTheInstaller() {
        // 100,004 bytes: four fixed leading bytes, then 100,000 bytes of it % 251. The SHA-256
        // below covers exactly these bytes and is written as lower-case hex.
        val apk = byteArrayOf(0x50, 0x4B, 0x03, 0x04) + ByteArray(100_000) { (it % 251).toByte() }
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        File(folder.root, "app-v1031.apk").writeBytes(apk)
        File(folder.root, "version.json").writeText(
            """{"appId":"com.example.storeapp.app","versionName":"1.0.31","versionCode":1031,
               "downloadUrl":"https://updates-worker.example/downloads/android/app-v1031.apk",
               "fileSizeBytes":${apk.size},"sha256":"$sha"}"""
        )
        UpdateHostStub.serve(folder.root)
        val viewModel = AppUpdateViewModel(ApplicationProvider.getApplicationContext())

        viewModel.checkForUpdates(force = true)
        val available = viewModel.awaitStatus { it is AppUpdateStatus.UpdateAvailable }
        assertTrue("$available", available is AppUpdateStatus.UpdateAvailable)

        viewModel.startDownload()
        val ready = viewModel.awaitStatus { it is AppUpdateStatus.ReadyToInstall }
        assertTrue("$ready", ready is AppUpdateStatus.ReadyToInstall)
        val apkFile = File((ready as AppUpdateStatus.ReadyToInstall).apkFilePath)
        assertArrayEquals(apk, apkFile.readBytes())

        val app = ApplicationProvider.getApplicationContext<Application>()
        // The installer intent must carry a content URI and the APK MIME type.
        assertTrue(ApkInstaller.launchInstaller(app, apkFile))
        val install = shadowOf(app).nextStartedActivity
        assertEquals("content", install.data?.scheme)
        assertEquals(ApkInstaller.APK_MIME_TYPE, install.type)
    }
}
