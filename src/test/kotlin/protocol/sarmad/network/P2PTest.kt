/*
 * Exercises P2PServer and P2PClient over loopback sockets. One test broadcasts a block until the
 * server's callback gets it, then fetches it back by hash. Another fakes a peer with a bare
 * ServerSocket that writes one Java-serialized JSON string per connection and drives the client on
 * a TestScope. The last checks that a peer on a closed port is dropped.
 */
package protocol.sarmad.network

import java.io.ObjectOutputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import protocol.sarmad.childOf
import protocol.sarmad.core.Block
import protocol.sarmad.core.GenesisBlock

class P2PTest {
    /**
     * Binds port 0 to learn a free port from the system and releases it at once, either for a
     * server to bind later or for a peer that nobody listens on.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Test
    fun blockBroadcastReachesServerAndCanBeRequestedBack() = runBlocking {
        // A plain Job: each connection ends with the peer closing it, which must not end the server.
        val serverScope = CoroutineScope(Job() + Dispatchers.IO)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val port = freePort()
        val received = CompletableDeferred<Block>()
        val block = childOf(GenesisBlock.createWithTimestamp(0L))
        // The last argument serves block requests: it returns block for block's own hash and null
        // for any other hash.
        val server = P2PServer(port, PeerManager(), { received.complete(it) }, serverScope, { h -> block.takeIf { h == it.blockHash() } })
        val peers = PeerManager().apply { addPeer("127.0.0.1", port, "server") }
        val client = P2PClient(peers, scope)
        server.start()
        try {
            withTimeout(10_000) {
                // The broadcast repeats every 200 ms until received completes, so the test does
                // not need to know when the server begins accepting. withTimeout fails the test
                // after 10 s.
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
            serverScope.cancel()
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun clientKeepsOneConnectionPerPeerAndReadsMessagesWithUnknownFields() {
        val block = childOf(GenesisBlock.createWithTimestamp(0L))
        val message = Json { classDiscriminator = "type" }.encodeToString<NetworkMessage>(NetworkMessage.NewBlock(block))
        val accepted = CopyOnWriteArrayList<Socket>()
        ServerSocket(0).use { srv ->
            // A peer of a later version: its message carries a field this one does not know.
            thread(isDaemon = true) {
                runCatching {
                    while (true) {
                        val socket = srv.accept().also { accepted.add(it) }
                        // Each accepted connection gets a single object through
                        // ObjectOutputStream: the encoded NewBlock with "extra":1 spliced in after
                        // its opening brace.
                        ObjectOutputStream(socket.getOutputStream()).apply { writeObject("{\"extra\":1," + message.drop(1)); flush() }
                    }
                }
            }
            val peers = runBlocking { PeerManager().apply { addPeer("127.0.0.1", srv.localPort, "peer") } }
            val scope = TestScope() // the 30 s pause between passes runs on virtual time
            val client = P2PClient(peers, scope)
            val got = scope.async { client.onBlockReceived.first() }
            client.start()
            try {
                val until = System.currentTimeMillis() + 10_000
                // The coroutines the client launches on this scope run only when the test
                // scheduler is pumped. This loop runs what is due every 20 ms while the real
                // socket I/O proceeds, for at most 10 s of wall time.
                while (!got.isCompleted && System.currentTimeMillis() < until) { scope.testScheduler.runCurrent(); Thread.sleep(20) }
                assertEquals(block.blockHash(), got.getCompleted().blockHash())
                // Moving virtual time just past 30 s lets the next pass start. The real sleep
                // gives that pass time to reach the socket, and accepted must still hold one
                // connection.
                scope.testScheduler.advanceTimeBy(30_001)
                scope.testScheduler.runCurrent()
                Thread.sleep(500)
                assertEquals(1, accepted.size)
            } finally {
                client.stop()
                accepted.forEach { it.close() }
                scope.cancel()
            }
        }
    }

    @Test
    fun unreachablePeerIsDropped() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val peers = PeerManager().apply { addPeer("127.0.0.1", freePort(), "gone") }
        val client = P2PClient(peers, scope)
        client.start()
        try {
            // Waits until the client gives up on the peer. A knownCount of 0 then shows that the
            // peer was removed outright, not just left inactive.
            withTimeout(10_000) { while (peers.activeCount() > 0) delay(50) }
            assertEquals(0, peers.knownCount())
        } finally {
            client.stop()
            scope.cancel()
        }
    }
}
