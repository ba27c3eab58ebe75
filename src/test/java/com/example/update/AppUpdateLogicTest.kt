/*
 * Unit-tests AppUpdateLogic: the parsing and host check of version.json, the version comparison,
 * and the size and SHA-256 check of a downloaded APK.
 */
package com.example.update

import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUpdateLogicTest {
    /**
     * The sha256 is 64 upper-case hex characters; the test expects parsing to return them in lower
     * case.
     */
    private fun versionJson(apkUrl: String) = """
        {"appId":"com.example.storeapp.app","versionName":"1.0.31","versionCode":1031,
         "downloadUrl":"$apkUrl","releaseDate":"2025-01-01","fileSizeBytes":1234,
         "sha256":"${"AB".repeat(32)}"}
    """

    @Test
    fun versionJsonIsAcceptedOnlyWithAnApkOnAnAllowedHost() {
        val release = AppUpdateLogic.parseReleaseMetadata(
            versionJson("https://updates-worker.example/downloads/android/app-release.apk")
        )!!
        assertEquals(1031, release.versionCode)
        assertEquals(1234L, release.fileSizeBytes)
        assertEquals("ab".repeat(32), release.sha256)
        // 1030 is below the release's versionCode 1031, so an update counts as available.
        assertTrue(AppUpdateLogic.isUpdateAvailable(1030, release))

        // Only the download host differs from the first call, and parsing must give null for it.
        assertNull(AppUpdateLogic.parseReleaseMetadata(versionJson("https://evil.example/downloads/android/app-release.apk")))
    }

    @Test
    fun downloadedApkMustMatchSizeAndSha256() {
        val bytes = byteArrayOf(0x50, 0x4B, 0x03, 0x04) + ByteArray(100) { it.toByte() }
        val file = File.createTempFile("update", ".apk").apply { writeBytes(bytes); deleteOnExit() }
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        // The file is 104 bytes long. The upper-case digest is accepted, while a size of 105 or a
        // digest of 64 zeros is refused.
        assertTrue(AppUpdateLogic.verifyDownloadedApk(file, bytes.size.toLong(), sha.uppercase()))
        assertFalse(AppUpdateLogic.verifyDownloadedApk(file, bytes.size + 1L, sha))
        assertFalse(AppUpdateLogic.verifyDownloadedApk(file, bytes.size.toLong(), "0".repeat(64)))
    }
}
