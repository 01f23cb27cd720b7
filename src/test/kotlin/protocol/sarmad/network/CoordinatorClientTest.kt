/*
 * A local JDK HttpServer answers heartbeats with status 500, with a JSON error body under /a and
 * no body under /b. The test expects heartbeat to throw IllegalStateException whose message is the
 * server's error text when there is one, and the HTTP status otherwise.
 */
package protocol.sarmad.network

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CoordinatorClientTest {

    @Test
    fun heartbeatFailureCarriesServerErrorOrStatus() {
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        for ((prefix, body) in mapOf("/a" to """{"error":"cycle closed"}""", "/b" to "")) {
            server.createContext("$prefix/v1/heartbeat") { ex ->
                val bytes = body.toByteArray()
                // A length of -1 tells HttpServer that no body follows; 0 would mean a chunked
                // body.
                ex.sendResponseHeaders(500, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val req = CoordinatorClient.HeartbeatRequest(address = "SRMDnode", publicKey = "ab12")
            for ((prefix, message) in mapOf("/a" to "cycle closed", "/b" to "HTTP 500")) {
                val e = assertThrows(IllegalStateException::class.java) {
                    runBlocking { CoordinatorClient(base + prefix).heartbeat(req) }
                }
                assertEquals(message, e.message)
            }
        } finally {
            server.stop(0)
        }
    }
}
