// Stands in for the outside HTTPS hosts the app reaches by name (the push worker and the update
// hosts AppUpdateLogic allows): one HTTPS server in this JVM, on port 443 of this machine's loopback
// address. The JVM that runs the app names two files with its own settings, and start() fills them:
//   -Djdk.net.hosts.file=FILE          the names below are pointed at this machine
//   -Djavax.net.ssl.trustStore=FILE    the certificate made for this run is trusted
//   -Djavax.net.ssl.trustStorePassword=PASSWORD
// Each stand-in adds its own paths with createContext on the server start() returns.
package com.example.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object StubHttpsHost {
    val HOST_NAMES = listOf(
        "push-worker.example",
        "updates-worker.example",
        "store.example",
        "www.store.example",
        "downloads.store.example",
    )

    private var server: HttpsServer? = null

    // One certificate for the whole run: an HTTP client made while an earlier start() served keeps trusting only that one.
    private val certificate by lazy {
        HeldCertificate.Builder()
            .commonName(HOST_NAMES.first())
            .apply { HOST_NAMES.forEach { addSubjectAlternativeName(it) } }
            .build()
    }

    @Synchronized
    fun start(): HttpsServer {
        server?.let { return it }
        val hostsFile = System.getProperty("jdk.net.hosts.file")
        val trustStore = System.getProperty("javax.net.ssl.trustStore")
        check(hostsFile != null && trustStore != null) {
            "Start the JVM with -Djdk.net.hosts.file=FILE and -Djavax.net.ssl.trustStore=FILE"
        }
        val loopback = InetAddress.getLoopbackAddress()
        File(hostsFile).writeText("${loopback.hostAddress} localhost ${HOST_NAMES.joinToString(" ")}\n")

        val password = System.getProperty("javax.net.ssl.trustStorePassword").orEmpty().toCharArray()
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("stub-https-host", certificate.certificate)
            File(trustStore).outputStream().use { store(it, password) }
        }

        val started = HttpsServer.create(InetSocketAddress(loopback, 443), 0)
        started.httpsConfigurator = HttpsConfigurator(
            HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext()
        )
        started.start()
        server = started
        return started
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }
}
