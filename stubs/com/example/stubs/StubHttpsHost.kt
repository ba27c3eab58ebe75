// Stands in for the outside HTTPS hosts the app reaches by name (the push worker and the update
// hosts AppUpdateLogic allows): one HTTPS server in this JVM, on port 443 of the loopback address that
// the hosts file gives their names. The JVM that runs the app names its files with its own settings:
//   -Djdk.net.hosts.file=FILE          the hosts' names pointed at this machine (written by android-prep.sh)
//   -Djavax.net.ssl.trustStore=FILE    the certificate made for this run (by android-prep.sh) is trusted
//   -Djavax.net.ssl.trustStorePassword=PASSWORD
//   -Dstub.https.keyStore=FILE         that certificate with its key, which the server presents
// Each stand-in adds its own paths with createContext on the server start() returns.
package com.example.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubHttpsHost {
    private var server: HttpsServer? = null

    @Synchronized
    fun start(): HttpsServer {
        server?.let { return it }
        val keyStore = checkNotNull(System.getProperty("stub.https.keyStore")) {
            "Start the JVM with -Djdk.net.hosts.file=FILE and -Dstub.https.keyStore=FILE"
        }

        val password = System.getProperty("javax.net.ssl.trustStorePassword").orEmpty().toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(keyStore).inputStream().use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }.keyManagers

        val started = HttpsServer.create(InetSocketAddress(InetAddress.getByName("push-worker.example"), 443), 0)
        started.httpsConfigurator =
            HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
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
