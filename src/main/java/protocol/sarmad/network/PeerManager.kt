/*
 * Tracks peers in two capped maps keyed by peer id, known and active, plus a ban table keyed by
 * address that holds expiry times. Every public call runs under one mutex, so the checks and
 * updates within one call don't interleave with another call. A peer enters through addPeer. It is
 * refused while its address is banned or the known map is full, and otherwise it is copied into
 * the active map while room remains.
 */
package protocol.sarmad.network

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PeerManager {

    data class PeerEntry(
        val address: String,
        val port: Int,
        val peerId: String,
        val lastSeen: Long = System.currentTimeMillis()
    )

    private val mutex = Mutex()
    private val knownPeers = ConcurrentHashMap<String, PeerEntry>()
    private val bannedPeers = ConcurrentHashMap<String, Long>()
    private val activePeers = ConcurrentHashMap<String, PeerEntry>()

    companion object {
        const val BAN_DURATION_MS = 3 * 60 * 60 * 1000L   // 3 hours
        const val MAX_ACTIVE_PEERS = 13
        const val MAX_KNOWN_PEERS = 33
    }

    suspend fun addPeer(address: String, port: Int, peerId: String): Boolean = mutex.withLock {
        if (isBanned(address)) return false
        // The cap is checked before insertion, so with 33 known peers even re-adding an existing
        // id is refused.
        if (knownPeers.size >= MAX_KNOWN_PEERS) return false

        val entry = PeerEntry(address, port, peerId)
        knownPeers[peerId] = entry
        promoteToActiveIfNeeded(peerId)
        return true
    }

    suspend fun addWifiDirectPeer(address: String, port: Int = 9333): Boolean =
        addPeer(address, port, "wd-$address")

    suspend fun getActivePeers(): List<PeerEntry> = mutex.withLock {
        cleanBanned()
        activePeers.values.toList()
    }

    suspend fun getKnownPeers(): List<PeerEntry> = mutex.withLock {
        cleanBanned()
        knownPeers.values.toList()
    }

    /**
     * Returns whether any active entry was removed, and the expiry is stored even if no peer has
     * that address.
     */
    suspend fun banPeer(address: String): Boolean = mutex.withLock {
        bannedPeers[address] = System.currentTimeMillis() + BAN_DURATION_MS
        knownPeers.entries.removeIf { it.value.address == address }
        activePeers.entries.removeIf { it.value.address == address }
    }

    /**
     * Returns the removed active entry, so a peer that was only known yields null.
     */
    suspend fun removePeer(peerId: String): PeerEntry? = mutex.withLock {
        knownPeers.remove(peerId)
        activePeers.remove(peerId)
    }

    suspend fun activeCount(): Int = mutex.withLock { activePeers.size }
    suspend fun knownCount(): Int = mutex.withLock { knownPeers.size }

    /**
     * An expired ban is dropped here as a side effect of the check.
     */
    private fun isBanned(address: String): Boolean {
        val expiry = bannedPeers[address] ?: return false
        if (System.currentTimeMillis() > expiry) {
            bannedPeers.remove(address)
            return false
        }
        return true
    }

    private fun cleanBanned() {
        val now = System.currentTimeMillis()
        bannedPeers.entries.removeIf { it.value < now }
    }

    private fun promoteToActiveIfNeeded(peerId: String) {
        if (activePeers.size < MAX_ACTIVE_PEERS) {
            knownPeers[peerId]?.let { activePeers[peerId] = it }
        }
    }
}
