// Stands in for the app's update host: GET /downloads/android/<name> answers the file of that name
// from a folder that the run fills (version.json and the APKs), else 404. Served on StubHttpsHost.
package com.example.stubs

import java.io.File

object UpdateHostStub {
    fun serve(folder: File) {
        StubHttpsHost.start().createContext("/downloads/android/") { exchange ->
            exchange.use {
                val name = it.requestURI.path.removePrefix("/downloads/android/")
                val file = File(folder, name)
                if (it.requestMethod != "GET" || name.contains('/') || !file.isFile) {
                    it.sendResponseHeaders(404, -1)
                    return@use
                }
                val type = if (name.endsWith(".json")) "application/json" else "application/vnd.android.package-archive"
                it.responseHeaders.add("Content-Type", type)
                it.sendResponseHeaders(200, file.length())
                file.inputStream().use { input -> input.copyTo(it.responseBody) }
            }
        }
    }
}
