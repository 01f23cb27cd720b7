package protocol.sarmad.state

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Each accessor takes the mutex before touching the store.
class AccountStateDatabase internal constructor(
    private val store: KeyValueStore
) {
    /**
     * kotlinx Mutex is not reentrant, so a withLock block must never call another accessor here;
     * it would suspend forever.
     */
    private val mutex = Mutex()

    suspend fun getLastMinedAt(address: String): Long = mutex.withLock {
        // A missing key or a value that is not a decimal Long reads as 0.
        store.get("last_mined_at:$address")?.decodeToString()?.toLongOrNull() ?: 0L
    }

    suspend fun setLastMinedAt(address: String, networkTs: Long): Unit = mutex.withLock {
        store.put("last_mined_at:$address", networkTs.toString().encodeToByteArray())
    }

    suspend fun getLastMinedHeight(address: String): Long = mutex.withLock {
        store.get("last_mined_height:$address")?.decodeToString()?.toLongOrNull() ?: 0L
    }

    suspend fun setLastMinedHeight(address: String, height: Long): Unit = mutex.withLock {
        // Negative heights are stored as 0, so -5 is written as "0".
        store.put("last_mined_height:$address", height.coerceAtLeast(0L).toString().encodeToByteArray())
    }

    suspend fun isArscBlockEpochMode(): Boolean = mutex.withLock {
        // Only the exact text "1" means enabled; anything else reads false.
        store.get("arsc_block_epoch")?.decodeToString() == "1"
    }

    suspend fun setArscBlockEpochMode(enabled: Boolean): Unit = mutex.withLock {
        if (enabled) {
            store.put("arsc_block_epoch", "1".encodeToByteArray())
        } else {
            store.delete("arsc_block_epoch")
        }
    }

    suspend fun listProducerJoined(): List<String> = mutex.withLock {
        // Sorting gives callers a stable order.
        producerJoinedListLocked().sorted()
    }

    suspend fun getInviteeCount(address: String): Int = mutex.withLock {
        store.get("invitee_count:$address")?.decodeToString()?.toIntOrNull() ?: 0
    }

    suspend fun setInviteeCount(address: String, count: Int): Unit = mutex.withLock {
        store.put("invitee_count:$address", count.coerceAtLeast(0).toString().encodeToByteArray())
    }

    suspend fun getProducerBondLocked(address: String): Long = mutex.withLock {
        store.get("producer_bond:$address")?.decodeToString()?.toLongOrNull() ?: 0L
    }

}
