// Stand-in for the update server behind WallUpdate.MANIFEST_URL: serves the files of [root]
// over HTTPS on 127.0.0.1:443, 404 for a missing one, with the key (for update-server.example)
// of the key store that surefire's argLine names.
package com.garvonia.smartlife

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import javax.net.ssl.SSLContext

class UpdateServer(root: File) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        server.createContext("/") { exchange ->
            val body = File(root, exchange.requestURI.path).takeIf { it.isFile }?.readBytes()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
