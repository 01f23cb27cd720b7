package protocol.sarmad.network

import java.io.InputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.ObjectStreamClass
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import protocol.sarmad.core.Block
import protocol.sarmad.core.Transaction

/**
 * High-level P2P client that coordinates message exchange across the network.
 *
 * This client:
 * - Connects to active peers via direct outbound connections
 * - Handles message deserialization and routing
 * - Exposes flows for block/transaction events
 */
class P2PClient(
    private val peerManager: PeerManager,
    private val scope: CoroutineScope
) {
    /**
     * The JSON field "type" selects the message subclass. Unknown fields are ignored rather than
     * failing.
     */
    private val json = Json { ignoreUnknownKeys = true; classDiscriminator = "type" }
    private val running = AtomicBoolean(false)

    /** IDs of the peers with an open listening connection. */
    private val listening = ConcurrentHashMap.newKeySet<String>()

    /** Emits new blocks received from peers */
    val onBlockReceived = MutableSharedFlow<Block>(extraBufferCapacity = 64)

    /** Emits new transactions received from peers */
    val onTransactionReceived = MutableSharedFlow<Transaction>(extraBufferCapacity = 256)

    /** Start the client (begins connecting to active peers) */
    fun start() {
        running.set(true)
        scope.launch {
            while (running.get()) {
                peerManager.getActivePeers().forEach { peer ->
                    if (listening.add(peer.peerId)) {
                        launch { try { connectAndListen(peer) } finally { listening.remove(peer.peerId) } }
                    }
                }
                // Each pass opens a connection to every active peer currently listed that has none
                // open.
                delay(30_000) // Reconnect every 30s
            }
        }
    }

    /** Stop the client */
    fun stop() {
        // This takes effect at the next loop check. Open listeners exit after their next message
        // or timeout.
        running.set(false)
    }

    /** Broadcast a block to all connected peers */
    suspend fun broadcastBlock(block: Block) {
        peerManager.getActivePeers().forEach { peer ->
            scope.launch {
                try {
                    sendMessage(peer, NetworkMessage.NewBlock(block))
                } catch (_: Exception) { /* peer may have disconnected */ }
            }
        }
    }

    /** Broadcast a transaction to all connected peers */
    suspend fun broadcastTransaction(tx: Transaction) {
        peerManager.getActivePeers().forEach { peer ->
            scope.launch {
                try {
                    sendMessage(peer, NetworkMessage.NewTransaction(tx))
                } catch (_: Exception) { /* peer may have disconnected */ }
            }
        }
    }

    /** Request a block by hash from peers */
    suspend fun requestBlock(blockHash: String): Block? {
        for (peer in peerManager.getActivePeers()) {
            try {
                // The request and its response share one connection.
                val response = receiveBlockResponse(peer, NetworkMessage.RequestBlock(blockHash))
                if (response != null) return response
            } catch (_: Exception) { /* try the next peer */ }
        }
        return null
    }

    // ── Internal ──

    private suspend fun connectAndListen(peer: PeerManager.PeerEntry) = withContext(Dispatchers.IO) {
        try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(peer.address, peer.port), 5000)
                socket.soTimeout = 60_000

                // The output stream is created first because its constructor writes the stream
                // header, while the input constructor blocks until the peer's header arrives. If
                // both sides opened input first, neither would proceed.
                val output = ObjectOutputStream(socket.getOutputStream())
                val input = openStringInput(socket.getInputStream())

                // Send Hello
                sendMessage(output, NetworkMessage.Hello("local", 1, 0))

                // Listen for messages
                while (running.get()) {
                    // A null frame ends the session normally. Any other object type was already
                    // rejected while reading.
                    val rawMessage = input.readObject() as? String ?: break

                    val message = json.decodeFromString<NetworkMessage>(rawMessage)
                    handleMessage(message)
                }
            }
        } catch (_: Exception) {
            // Any failure drops the peer: connect refused, a read timeout after 60s of silence, a
            // rejected class, or JSON that fails to decode.
            peerManager.removePeer(peer.peerId)
        }
    }

    private fun handleMessage(msg: NetworkMessage) {
        when (msg) {
            is NetworkMessage.NewBlock -> {
                // Emitting from a new coroutine keeps the read loop running even when the 64-slot
                // buffer is full.
                scope.launch { onBlockReceived.emit(msg.block) }
            }
            is NetworkMessage.NewTransaction -> {
                scope.launch { onTransactionReceived.emit(msg.transaction) }
            }
            else -> { }
        }
    }

    private suspend fun sendMessage(peer: PeerManager.PeerEntry, msg: NetworkMessage) = withContext(Dispatchers.IO) {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(peer.address, peer.port), 5000)
            // Every send uses its own short-lived connection, which is closed once the message is
            // flushed.
            ObjectOutputStream(socket.getOutputStream()).use { output ->
                sendMessage(output, msg)
            }
        }
    }

    /** Messages travel as serialized Strings only; any class descriptor in the stream is refused. */
    private fun openStringInput(stream: InputStream): ObjectInputStream = object : ObjectInputStream(stream) {
        // Plain Strings are read without a class lookup, so this only fires for other objects. It
        // throws before any instance is built, so a frame that is not a String never reaches the
        // message loop.
        override fun resolveClass(desc: ObjectStreamClass): Class<*> =
            throw InvalidClassException(desc.name, "Unexpected class in message stream")

        // Dynamic proxies are refused for the same reason.
        override fun resolveProxyClass(interfaces: Array<out String>): Class<*> =
            throw InvalidClassException("Unexpected proxy class in message stream")
    }

    private fun sendMessage(output: ObjectOutputStream, msg: NetworkMessage) {
        // Encoding as the base type makes the "type" field part of the output.
        val encoded = json.encodeToString<NetworkMessage>(msg)
        output.writeObject(encoded)
        output.flush()
    }

    private suspend fun receiveBlockResponse(peer: PeerManager.PeerEntry, request: NetworkMessage): Block? = withContext(Dispatchers.IO) {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(peer.address, peer.port), 5000)
            socket.soTimeout = 10_000
            sendMessage(ObjectOutputStream(socket.getOutputStream()), request)
            openStringInput(socket.getInputStream()).use { input ->
                val raw = input.readObject() as? String ?: return@withContext null
                val msg = json.decodeFromString<NetworkMessage>(raw)
                if (msg is NetworkMessage.BlockResponse) msg.block else null
            }
        }
    }
}
