/*
 * Models the update flow as a closed set of states, from idle and checking through downloading to
 * a downloaded APK ready to install, or an error.
 */
package com.example.update

sealed class AppUpdateStatus {
    data object Idle : AppUpdateStatus()
    data object Checking : AppUpdateStatus()
    data class UpdateAvailable(val release: ReleaseMetadata) : AppUpdateStatus()
    data class UpToDate(
        val latestVersionName: String,
        val latestVersionCode: Int,
        val releaseDate: String? = null
    ) : AppUpdateStatus()
    data class Downloading(
        val release: ReleaseMetadata,
        val progress: Float?,
        val downloadedBytes: Long,
        val totalBytes: Long
    ) : AppUpdateStatus()
    data class ReadyToInstall(
        val release: ReleaseMetadata,
        val apkFilePath: String,
        val needsUnknownAppsPermission: Boolean
    ) : AppUpdateStatus()
    /**
     * An error can keep the last release it saw, so the UI state can still report that version
     * after a failure.
     */
    data class Error(
        val reason: UpdateErrorReason,
        val lastKnownRelease: ReleaseMetadata? = null
    ) : AppUpdateStatus()
}
