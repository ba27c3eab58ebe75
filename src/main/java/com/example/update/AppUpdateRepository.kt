package com.example.update

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class AppUpdateRepository(
    internal val networkClient: UpdateNetworkClient = OkHttpUpdateNetworkClient(),
    private val manifestUrl: String = "https://push-worker.example/downloads/android/version.json",
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Fetches update metadata HTTPS-only.
     * Invalid metadata and transport failures return typed failures instead of crashing.
     */
    suspend fun fetchLatestRelease(): UpdateFetchResult {
        // Reject a non-HTTPS manifest URL before any network call is made, so metadata is never
        // fetched over plain HTTP.
        if (!manifestUrl.startsWith("https://", ignoreCase = true)) {
            return UpdateFetchResult.Failure(UpdateErrorReason.CHECK_FAILED)
        }

        val fetchResult = networkClient.fetchText(manifestUrl)
        if (fetchResult.isFailure) {
            return UpdateFetchResult.Failure(UpdateErrorReason.CHECK_FAILED)
        }

        val metadata = AppUpdateLogic.parseReleaseMetadata(fetchResult.getOrThrow())
            ?: return UpdateFetchResult.Failure(UpdateErrorReason.INVALID_METADATA)

        return UpdateFetchResult.Success(metadata)
    }

    /**
     * Downloads the APK to [updatesDir] and verifies it before exposing a completed local file.
     *
     * Security model:
     * - File name is built only from the integer versionCode.
     * - Do not use a server-provided filename in any path operation.
     * - Downloaded bytes are written to a .part temporary file first.
     * - A temporary file is deleted if validation fails or the coroutine is cancelled.
     */
    suspend fun downloadApk(
        release: ReleaseMetadata,
        updatesDir: File,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit,
    ): ApkDownloadResult = withContext(ioDispatcher) {
        val downloadUrl = AppUpdateLogic.selectDownloadUrl(release)
            ?: return@withContext ApkDownloadResult.Failure(UpdateErrorReason.INVALID_DOWNLOAD_URL)

        // The mkdirs result is ignored; if the directory is missing, opening the .part file throws
        // and the result is DOWNLOAD_FAILED.
        if (!updatesDir.exists()) updatesDir.mkdirs()

        // Construct the filename ONLY from the integer versionCode from the parsed ReleaseMetadata.
        // Never from a server-provided filename or any part of the download URL.
        val destinationFile = File(updatesDir, "gac-meatbite-v${release.versionCode}.apk")
        val temporaryFile = File(updatesDir, "gac-meatbite-v${release.versionCode}.apk.part")

        // Cleanup stale completed APKs and stale partial downloads from prior attempts.
        // Runs before starting a new download so we don't accumulate orphaned files.
        updatesDir.listFiles()?.forEach { file ->
            if (file.isFile && (file.name.endsWith(".apk") || file.name.endsWith(".part"))) {
                runCatching { file.delete() }
            }
        }

        val stream = networkClient.openDownloadStream(downloadUrl).getOrElse {
            return@withContext ApkDownloadResult.Failure(UpdateErrorReason.DOWNLOAD_FAILED)
        }

        // Prefer the server's Content-Length, then the size in the metadata, else -1 for unknown.
        // For example, a content length of 0 with fileSizeBytes 5_000_000 gives 5_000_000.
        val totalForProgress = stream.contentLength.takeIf { it > 0 }
            ?: release.fileSizeBytes?.takeIf { it > 0 }
            ?: -1L

        // In-scope helper to delete the .part file on failure and cancellation paths.
        fun discardTemporary() {
            runCatching { temporaryFile.delete() }
        }

        try {
            var totalRead = 0L
            // Starting at -1 means the first report fires once 32_767 bytes are read; with 16 KB
            // reads that is after the second read, at 32_768.
            var lastReportedBytes = -1L
            stream.inputStream.use { input ->
                FileOutputStream(temporaryFile).use { output ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        // Stop promptly if the coroutine was cancelled.
                        coroutineContext.ensureActive()
                        val bytesRead = input.read(buffer)
                        if (bytesRead == -1) break
                        output.write(buffer, 0, bytesRead)
                        totalRead += bytesRead
                        // Emit progress at most once per 32 KB or when the expected total is reached.
                        val shouldReport =
                            (totalRead - lastReportedBytes) >= 32_768 ||
                                totalRead == totalForProgress
                        if (shouldReport) {
                            lastReportedBytes = totalRead
                            onProgress(totalRead, totalForProgress)
                        }
                    }
                    output.flush()
                }
            }
            // Always emit the final values after the stream completes, even without a known total.
            onProgress(totalRead, if (totalForProgress > 0) totalForProgress else totalRead)

            // An empty body is a failure even when no total was known.
            if (totalRead <= 0L) {
                discardTemporary()
                return@withContext ApkDownloadResult.Failure(UpdateErrorReason.DOWNLOAD_FAILED)
            }
            // The truncation check only applies when the server gave a length; otherwise size is
            // checked by verifyDownloadedApk against the metadata.
            if (stream.contentLength > 0L && totalRead != stream.contentLength) {
                discardTemporary()
                return@withContext ApkDownloadResult.Failure(UpdateErrorReason.DOWNLOAD_FAILED)
            }
            if (!AppUpdateLogic.verifyDownloadedApk(
                    temporaryFile,
                    release.fileSizeBytes,
                    release.sha256,
                )
            ) {
                discardTemporary()
                return@withContext ApkDownloadResult.Failure(UpdateErrorReason.INTEGRITY_CHECK_FAILED)
            }

            if (destinationFile.exists()) destinationFile.delete()
            // If the rename fails, copy the file and then delete the .part file, so only a
            // verified file ever gets the .apk name.
            if (!temporaryFile.renameTo(destinationFile)) {
                temporaryFile.copyTo(destinationFile, overwrite = true)
                temporaryFile.delete()
            }
            ApkDownloadResult.Success(destinationFile)
        } catch (error: CancellationException) {
            discardTemporary()
            throw error // Must not swallow coroutine cancellation.
        } catch (_: Throwable) {
            discardTemporary()
            ApkDownloadResult.Failure(UpdateErrorReason.DOWNLOAD_FAILED)
        }
    }
}
