/*
 * Holds the update screen's state: the installed version, the update status and when a check last
 * ran, and derives the newest known version from the status.
 */
package com.example.update

data class AppUpdateUiState(
    val currentVersionName: String = "1.0",
    val currentVersionCode: Int = 1,
    val status: AppUpdateStatus = AppUpdateStatus.Idle,
    val lastCheckedAtMs: Long? = null
) {
    /**
     * Idle and Checking carry no release, so both give null; an Error gives null unless it kept a
     * last known release.
     */
    val latestVersionName: String?
        get() = when (status) {
            is AppUpdateStatus.UpToDate -> status.latestVersionName
            is AppUpdateStatus.UpdateAvailable -> status.release.versionName
            is AppUpdateStatus.Downloading -> status.release.versionName
            is AppUpdateStatus.ReadyToInstall -> status.release.versionName
            is AppUpdateStatus.Error -> status.lastKnownRelease?.versionName
            else -> null
        }

    /**
     * Follows the same cases as latestVersionName, so the two are always null together or set
     * together.
     */
    val latestVersionCode: Int?
        get() = when (status) {
            is AppUpdateStatus.UpToDate -> status.latestVersionCode
            is AppUpdateStatus.UpdateAvailable -> status.release.versionCode
            is AppUpdateStatus.Downloading -> status.release.versionCode
            is AppUpdateStatus.ReadyToInstall -> status.release.versionCode
            is AppUpdateStatus.Error -> status.lastKnownRelease?.versionCode
            else -> null
        }
}
