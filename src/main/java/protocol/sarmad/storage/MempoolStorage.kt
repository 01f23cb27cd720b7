/*
 * Holds pending transactions in memory, keyed by hash in insertion order. A coroutine Mutex
 * serializes concurrent suspend calls.
 */
package protocol.sarmad.storage

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import protocol.sarmad.core.Transaction

class MempoolStorage {
    private val mutex = Mutex()
    private val transactions = LinkedHashMap<String, Transaction>()

    suspend fun add(tx: Transaction): Boolean = mutex.withLock {
        // Reject new transactions once the mempool is at capacity
        if (transactions.size >= 3333) {
            return@withLock false
        }
        // A duplicate hash replaces the stored transaction without changing its position. At
        // capacity, even such a replacement is rejected.
        transactions[tx.txHash()] = tx
        true
    }

    suspend fun remove(txHash: String): Transaction? = mutex.withLock {
        transactions.remove(txHash)
    }

    suspend fun removeAll(txHashes: List<String>) = mutex.withLock {
        for (h in txHashes) transactions.remove(h)
    }

    suspend fun get(txHash: String): Transaction? = mutex.withLock {
        transactions[txHash]
    }

    suspend fun getAll(): List<Transaction> = mutex.withLock {
        // Returns a copy, so callers can iterate after the lock is released.
        transactions.values.toList()
    }

    suspend fun size(): Int = mutex.withLock {
        transactions.size
    }

    suspend fun clear() = mutex.withLock {
        transactions.clear()
    }
}
