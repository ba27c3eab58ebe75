/*
 * Decides whether and how the app updates itself, from checking a JSON release manifest to
 * checking the downloaded APK. parseReleaseMetadata turns manifest text into ReleaseMetadata, and
 * isValidDownloadUrl checks every URL it accepts. isUpdateAvailable compares version codes,
 * selectDownloadUrl picks a URL, and verifyDownloadedApk checks the file against the size and
 * SHA-256 taken from the manifest. The two format helpers build display text.
 */
package com.example.update

import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

object AppUpdateLogic {

    const val VERSION_MANIFEST_URL: String =
        "https://updates-worker.example/downloads/android/version.json"

    const val EXPECTED_APP_ID: String = "com.example.storeapp.app"

    private val ALLOWED_HOSTS: Set<String> = setOf(
        "updates-worker.example",
        "store.example",
        "www.store.example",
        "downloads.store.example"
    )

    private val SHA256_REGEX = Regex("^[a-fA-F0-9]{64}$")

    fun isValidDownloadUrl(rawUrl: String?): Boolean {
        val candidate = rawUrl?.trim().orEmpty()
        if (candidate.isEmpty()) return false
        if (candidate.any { it.isWhitespace() }) return false

        val uri = try {
            URI(candidate)
        } catch (_: Throwable) {
            return false
        }

        val scheme = uri.scheme?.lowercase(Locale.US) ?: return false
        if (scheme != "https") return false

        val host = uri.host?.lowercase(Locale.US) ?: return false
        if (host !in ALLOWED_HOSTS) return false

        // URLs carrying a user-info part before the host are rejected.
        if (uri.userInfo != null) return false

        val path = uri.rawPath ?: return false
        // rawPath keeps percent-escapes undecoded, and any path containing ".." is rejected.
        if (path.contains("..")) return false
        if (!path.startsWith("/downloads/android/")) return false
        if (!path.endsWith(".apk", ignoreCase = true)) return false

        return true
    }

    fun parseReleaseMetadata(rawJson: String): ReleaseMetadata? {
        if (rawJson.isBlank()) return null

        val json = try {
            JSONObject(rawJson)
        } catch (_: Throwable) {
            return null
        }

        val appId = json.optString("appId", "").trim()
        // A missing appId is accepted and later filled with EXPECTED_APP_ID. A different non-empty
        // appId rejects the whole manifest.
        if (appId.isNotEmpty() && appId != EXPECTED_APP_ID) return null

        val versionName = json.optString("versionName", "").trim()
        val versionCode = json.optInt("versionCode", -1)
        val downloadUrl = json.optString("downloadUrl", "").trim()
        // An invalid versioned URL only becomes null, while an invalid downloadUrl at 73 rejects
        // the manifest.
        val versionedDownloadUrl = json.optString("versionedDownloadUrl", "").trim().let { v ->
            if (v.isNotEmpty() && isValidDownloadUrl(v)) v else null
        }

        if (versionName.isEmpty() || versionCode <= 0) return null
        if (!isValidDownloadUrl(downloadUrl)) return null

        // A missing or non-positive size becomes null, which makes verifyDownloadedApk skip the
        // size check.
        val fileSizeBytes = json.optLong("fileSizeBytes", -1L).takeIf { it > 0L }
        // The hash is lowercased so it can equal computeSha256Hex output. A value that is not 64
        // hex characters becomes null.
        val sha256 = json.optString("sha256", "").trim().takeIf { SHA256_REGEX.matches(it) }?.lowercase(Locale.US)

        return ReleaseMetadata(
            appId = appId.ifEmpty { EXPECTED_APP_ID },
            versionName = versionName,
            versionCode = versionCode,
            downloadUrl = downloadUrl,
            versionedDownloadUrl = versionedDownloadUrl,
            releaseDate = json.optString("releaseDate", "").trim().ifEmpty { null },
            releaseNotes = json.optString("releaseNotes", "").trim().ifEmpty { null },
            fileSizeBytes = fileSizeBytes,
            sha256 = sha256
        )
    }

    fun isUpdateAvailable(installedVersionCode: Int, release: ReleaseMetadata): Boolean {
        // A non-positive installed or release code never reports an update.
        if (installedVersionCode <= 0 || release.versionCode <= 0) return false
        return release.versionCode > installedVersionCode
    }

    /**
     * For metadata from parseReleaseMetadata, downloadUrl already passed validation, so the first
     * branch returns it.
     */
    fun selectDownloadUrl(release: ReleaseMetadata): String? {
        if (isValidDownloadUrl(release.downloadUrl)) return release.downloadUrl
        // Fallback to versioned URL if stable URL fails validation.
        if (isValidDownloadUrl(release.versionedDownloadUrl)) return release.versionedDownloadUrl
        return null
    }

    /**
     * Checks run from cheapest to costliest: existence, then size, then the ZIP header, then the
     * full hash.
     */
    fun verifyDownloadedApk(file: File, expectedSizeBytes: Long?, expectedSha256: String?): Boolean {
        if (!file.exists() || !file.isFile) return false
        val length = file.length()
        if (length < 4L) return false

        if (expectedSizeBytes != null && expectedSizeBytes > 0L && length != expectedSizeBytes) {
            return false
        }

        val header = ByteArray(4)
        val readBytes = try {
            // A single read that returns fewer than 4 bytes, or throws, counts as failure.
            file.inputStream().use { it.read(header) }
        } catch (_: Throwable) {
            0
        }
        if (readBytes < 4) return false

        // APK/ZIP package header.
        val isZip = header[0] == 0x50.toByte() &&
            header[1] == 0x4B.toByte() &&
            header[2] == 0x03.toByte() &&
            header[3] == 0x04.toByte()
        if (!isZip) return false

        val shaExpected = expectedSha256?.trim()?.lowercase(Locale.US)
        // An absent or malformed expected hash skips hashing. A hash that cannot be computed fails
        // verification.
        if (!shaExpected.isNullOrEmpty() && SHA256_REGEX.matches(shaExpected)) {
            val actualSha = computeSha256Hex(file) ?: return false
            if (actualSha != shaExpected) return false
        }

        return true
    }

    fun computeSha256Hex(file: File): String? {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            file.inputStream().use { input ->
                while (true) {
                    val read = input.read(buffer)
                    // read returns -1 at end of stream, which ends the loop.
                    if (read <= 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Formatting a Byte with %02x gives its unsigned value, so each byte becomes two
            // lowercase digits, 64 in all.
            digest.digest().joinToString("") { b -> "%02x".format(b) }
        } catch (_: Throwable) {
            null
        }
    }

    fun formatVersionLabel(versionName: String): String {
        val normalized = versionName.trim()
        // For example, blank gives "v1.0", "2.3" gives "v2.3", and "V2" stays "V2".
        if (normalized.isEmpty()) return "v1.0"
        return if (normalized.startsWith("v", ignoreCase = true)) normalized else "v$normalized"
    }

    fun formatFileSize(bytes: Long): String {
        if (bytes <= 0L) return ""
        // For example, 1,572,864 bytes gives "1.5 MB" and 512,000 gives "500 KB". 1,048,575 falls
        // under 1 MB and prints "1024 KB".
        val mb = bytes / (1024.0 * 1024.0)
        if (mb >= 1.0) {
            return String.format(Locale.US, "%.1f MB", mb)
        }
        val kb = bytes / 1024.0
        return String.format(Locale.US, "%.0f KB", kb)
    }
}
