package protocol.sarmad.network

import java.net.ServerSocket
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import protocol.sarmad.childOf
import protocol.sarmad.core.Block
import protocol.sarmad.core.GenesisBlock

class P2PTest {
    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Test
    fun blockBroadcastReachesServerAndCanBeRequestedBack() = runBlocking {
        // Each server connection ends with the peer closing it; that error stays in its coroutine.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, _ -> })
        val port = freePort()
        val received = CompletableDeferred<Block>()
        val block = childOf(GenesisBlock.createWithTimestamp(0L))
        val server = P2PServer(port, PeerManager(), { received.complete(it) }, scope, { h -> block.takeIf { h == it.blockHash() } })
        val peers = PeerManager().apply { addPeer("127.0.0.1", port, "server") }
        val client = P2PClient(peers, scope)
        server.start()
        try {
            withTimeout(10_000) {
                while (!received.isCompleted) {
                    client.broadcastBlock(block)
                    delay(200)
                }
            }
            assertEquals(block.blockHash(), received.await().blockHash())
            assertEquals(block.blockHash(), client.requestBlock(block.blockHash())?.blockHash())
        } finally {
            server.stop()
            scope.cancel()
        }
    }

    @Test
    fun unreachablePeerIsDropped() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val peers = PeerManager().apply { addPeer("127.0.0.1", freePort(), "gone") }
        val client = P2PClient(peers, scope)
        client.start()
        try {
            withTimeout(10_000) { while (peers.activeCount() > 0) delay(50) }
            assertEquals(0, peers.knownCount())
        } finally {
            client.stop()
            scope.cancel()
        }
    }
}
