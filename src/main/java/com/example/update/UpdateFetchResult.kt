/*
 * Carries an update lookup's outcome: release metadata on success, otherwise an error reason.
 */
package com.example.update

sealed class UpdateFetchResult {
    data class Success(val release: ReleaseMetadata) : UpdateFetchResult()
    data class Failure(val reason: UpdateErrorReason) : UpdateFetchResult()
}
