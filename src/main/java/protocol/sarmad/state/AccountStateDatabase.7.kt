package protocol.sarmad.state

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import protocol.sarmad.contracts.ProducerAdmissionContract

// Keeps the producer bond, unbond time, joined and parked records in the key-value store,
// guarded by a mutex.
class AccountStateDatabase(private val store: KeyValueStore) {
    private val mutex = Mutex()
    private val bondKeyPrefix = "producer_bond:"
    private val unbondKeyPrefix = "producer_unbond_at:"

    suspend fun setProducerBondLocked(address: String, amount: Long) {
        mutex.lock()
        try {
            val key = "$bondKeyPrefix$address"
            // Negative amounts are stored as 0, so -5 is written as "0".
            store.put(key, amount.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8))
        } finally {
            mutex.unlock()
        }
    }

    suspend fun getProducerUnbondAt(address: String): Long {
        mutex.lock()
        try {
            val key = "$unbondKeyPrefix$address"
            // A missing or non-numeric value reads as 0.
            val v = store.get(key)?.toString(Charsets.UTF_8)?.toLongOrNull() ?: return 0L
            return v
        } finally {
            mutex.unlock()
        }
    }

    suspend fun setProducerUnbondAt(address: String, networkTs: Long) {
        mutex.lock()
        try {
            val key = "$unbondKeyPrefix$address"
            store.put(key, networkTs.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8))
        } finally {
            mutex.unlock()
        }
    }

    suspend fun isProducerBonded(address: String): Boolean {
        // getProducerUnbondAt takes the mutex itself, and the kotlinx Mutex is not reentrant, so
        // calling this from inside mutex.withLock would suspend forever. The two reads are taken
        // under separate locks.
        val amt = getProducerBondLocked(address)
        val unbondAt = getProducerUnbondAt(address)
        return ProducerAdmissionContract.isActiveBond(amt, unbondAt)
    }

    private val producerJoinedKey = "producer_joined_addrs"

    /**
     * Helpers ending in Locked never take the mutex, so the caller must already hold it.
     */
    private fun producerJoinedListLocked(): MutableSet<String> {
        val raw = store.get(producerJoinedKey)?.toString(Charsets.UTF_8).orEmpty()
        // Surrounding whitespace and blank lines are dropped, and repeated addresses collapse into
        // one entry.
        return raw.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toMutableSet()
    }

    private fun writeProducerJoinedListLocked(joined: MutableSet<String>) {
        // Stored as one sorted address per line. An empty set is written as an empty value, which
        // reads back as an empty set.
        val sorted = joined.filter { it.isNotBlank() }.distinct().sorted()
        store.put(producerJoinedKey, sorted.joinToString("\n").toByteArray(Charsets.UTF_8))
    }

    private val producerParkedKey = "producer_parked_addrs"

    private fun producerParkedListLocked(): MutableSet<String> {
        val raw = store.get(producerParkedKey)?.toString(Charsets.UTF_8).orEmpty()
        return raw.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toMutableSet()
    }

    private fun writeProducerParkedListLocked(parked: MutableSet<String>) {
        val sorted = parked.filter { it.isNotBlank() }.distinct().sorted()
        if (sorted.isEmpty()) {
            // An empty parked list removes the key instead of storing an empty value.
            store.delete(producerParkedKey)
        } else {
            store.put(producerParkedKey, sorted.joinToString("\n").toByteArray(Charsets.UTF_8))
        }
    }

    suspend fun isProducerJoined(address: String): Boolean {
        mutex.withLock {
            return producerJoinedListLocked().contains(address)
        }
    }

    suspend fun isProducerParked(address: String): Boolean {
        mutex.withLock {
            return producerParkedListLocked().contains(address)
        }
    }

    suspend fun setProducerJoined(address: String, joined: Boolean) {
        mutex.withLock {
            if (address.isBlank()) return
            val set = producerJoinedListLocked()
            if (joined) set.add(address) else set.remove(address)
            writeProducerJoinedListLocked(set)
            // Any change to membership also clears the parked flag.
            val parked = producerParkedListLocked()
            // The parked list is rewritten only when the address was actually in it.
            if (parked.remove(address)) writeProducerParkedListLocked(parked)
        }
    }

    suspend fun setProducerParked(address: String, parked: Boolean) {
        mutex.withLock {
            if (address.isBlank()) return
            val set = producerParkedListLocked()
            if (parked) {
                set.add(address)
            } else {
                set.remove(address)
            }
            writeProducerParkedListLocked(set)
        }
    }

}
