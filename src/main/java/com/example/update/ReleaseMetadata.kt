package com.example.update

/**
 * The release described by version.json, as accepted by AppUpdateLogic.parseReleaseMetadata.
 */
data class ReleaseMetadata(
    val appId: String,
    val versionName: String,
    val versionCode: Int,
    val downloadUrl: String,
    val versionedDownloadUrl: String?,
    val releaseDate: String?,
    val releaseNotes: String?,
    val fileSizeBytes: Long?,
    val sha256: String?
)
