/*
 * Fetches text and opens downloads with plain HTTP GETs on one shared OkHttpClient, running the
 * blocking calls on the IO dispatcher. Any exception, including a non-2xx status, comes back as a
 * failed Result. fetchText reads the whole body and closes the response; openDownloadStream hands
 * the open body to its caller.
 */
package com.example.update

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Plain GET requests; a non-2xx answer is a failure.
 */
class OkHttpUpdateNetworkClient : UpdateNetworkClient {
    private val httpClient = OkHttpClient()

    override suspend fun fetchText(url: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            httpClient.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                // A successful answer without a body yields an empty string, not a failure.
                response.body?.string().orEmpty()
            }
        }
    }

    override suspend fun openDownloadStream(url: String): Result<DownloadedStream> = withContext(Dispatchers.IO) {
        runCatching {
            val response = httpClient.newCall(Request.Builder().url(url).get().build()).execute()
            val body = response.body
            if (!response.isSuccessful || body == null) {
                // Closed here because no caller ever receives this response to close it.
                response.close()
                throw IOException("HTTP ${response.code}")
            }
            // The body stream is left open for the caller; closing it releases the response.
            DownloadedStream(body.byteStream(), body.contentLength())
        }
    }
}
