/*
 * Outcome of an APK download: the downloaded file or a failure reason.
 */
package com.example.update

import java.io.File

sealed class ApkDownloadResult {
    data class Success(val file: File) : ApkDownloadResult()
    data class Failure(val reason: UpdateErrorReason) : ApkDownloadResult()
}
