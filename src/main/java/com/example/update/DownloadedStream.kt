package com.example.update

import java.io.InputStream

/**
 * An open download body. A contentLength of 0 or less means unknown; closing inputStream releases
 * the response.
 */
class DownloadedStream(
    val inputStream: InputStream,
    val contentLength: Long
)
