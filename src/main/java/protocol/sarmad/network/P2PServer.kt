/*
 * Runs a TCP server that takes peer connections and reads each as a stream of Java-serialized
 * strings, each holding one JSON NetworkMessage. Each message is passed to the matching callback,
 * and block requests and pings get a reply on the same connection. start() launches the accept
 * loop on the IO dispatcher and gives every client its own coroutine. stop() clears the shared
 * running flag and closes the server and client sockets to unblock them.
 */
package protocol.sarmad.network

import java.io.ObjectInputFilter
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import protocol.sarmad.core.Block
import protocol.sarmad.core.Transaction

class P2PServer(
    private val port: Int,
    private val peerManager: PeerManager,
    private val onBlockReceived: (Block) -> Unit,
    private val scope: CoroutineScope,
    private val getBlockByHash: suspend (String) -> Block? = { null },
    private val onTransactionReceived: ((Transaction) -> Unit)? = null
) {
    // The JSON "type" field picks the NetworkMessage subclass, and unknown keys are ignored, so
    // extra fields in a message don't make decoding fail.
    private val json = Json { ignoreUnknownKeys = true; classDiscriminator = "type" }
    private var serverJob: Job? = null
    private val running = AtomicBoolean(false)
    @Volatile private var serverSocket: ServerSocket? = null
    // A concurrent set, because the accept loop adds to it, client coroutines remove from it, and
    // stop() walks it, all on different threads.
    private val clients = ConcurrentHashMap.newKeySet<Socket>()

    fun start() {
        // A second start() while running returns here, so only one accept loop is launched.
        if (running.get()) return
        running.set(true)
        serverJob = scope.launch(Dispatchers.IO) {
            try {
                ServerSocket().use { srv ->
                    srv.reuseAddress = true
                    // reuseAddress is set before bind, so the port can be bound again while old
                    // connections on it are still closing.
                    srv.bind(InetSocketAddress(port))
                    serverSocket = srv
                    try {
                        while (running.get()) {
                            val client = srv.accept()
                            clients.add(client)
                            // Each client runs in its own coroutine, so a slow peer never stalls
                            // accept(). A peer that disconnects ends its read with an exception,
                            // which ends only that connection.
                            scope.launch {
                                try { handleClient(client) } catch (_: Exception) { } finally { clients.remove(client) }
                            }
                        }
                    } finally {
                        // Cleared when the loop ends, so a later stop() does not close a socket
                        // that is already closed.
                        serverSocket = null
                    }
                }
            } catch (e: Exception) {
                // Errors after stop() (e.g. the closed socket) are expected and swallowed
                if (running.get()) throw e
            }
        }
    }

    fun stop() {
        running.set(false)
        // Closing the socket unblocks accept(), letting the accept loop exit; closing the client
        // sockets unblocks their reads.
        try { serverSocket?.close() } catch (_: Exception) { }
        serverSocket = null
        clients.forEach { runCatching { it.close() } }
        serverJob?.cancel()
    }

    private suspend fun handleClient(client: Socket) = withContext(Dispatchers.IO) {
        client.use {
            // The ObjectInputStream constructor blocks until the peer has sent its stream header.
            val ois = ObjectInputStream(it.getInputStream())
            // Any entry that names a serialized class is rejected, so only entries with no class,
            // such as plain strings, get through.
            ois.objectInputFilter = ObjectInputFilter { info ->
                if (info.serialClass() != null) ObjectInputFilter.Status.REJECTED
                else ObjectInputFilter.Status.UNDECIDED
            }
            val oos = ObjectOutputStream(it.getOutputStream())
            while (running.get()) {
                // A value that is not a String ends the loop, which closes this connection.
                val line = ois.readObject() as? String ?: break
                // Text that does not parse skips only that message.
                val msg = runCatching { json.decodeFromString<NetworkMessage>(line) }.getOrNull() ?: continue
                when (msg) {
                    is NetworkMessage.Hello -> {
                    }
                    is NetworkMessage.NewBlock -> onBlockReceived(msg.block)
                    is NetworkMessage.NewTransaction -> onTransactionReceived?.invoke(msg.transaction)
                    is NetworkMessage.RequestBlock -> {
                        val block = getBlockByHash(msg.blockHash)
                        // An unknown hash gets no reply at all.
                        if (block != null) {
                            oos.writeObject(json.encodeToString<NetworkMessage>(NetworkMessage.BlockResponse(block)))
                            oos.flush()
                        }
                    }
                    is NetworkMessage.Ping -> {
                        oos.writeObject(json.encodeToString<NetworkMessage>(NetworkMessage.Pong))
                        oos.flush()
                    }
                    else -> Unit
                }
            }
        }
    }
}
