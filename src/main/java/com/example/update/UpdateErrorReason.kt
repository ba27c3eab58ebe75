package com.example.update

/**
 * Why an update check, download or install failed; the UI picks its message from this.
 */
enum class UpdateErrorReason {
    CHECK_FAILED,
    INVALID_METADATA,
    INVALID_DOWNLOAD_URL,
    DOWNLOAD_FAILED,
    INTEGRITY_CHECK_FAILED,
    INSTALL_FAILED
}
