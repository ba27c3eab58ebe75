/*
 * Abstracts update network access: suspending text fetches and download streams, each returned
 * inside a Result.
 */
package com.example.update

interface UpdateNetworkClient {
    suspend fun fetchText(url: String): Result<String>
    suspend fun openDownloadStream(url: String): Result<DownloadedStream>
}
