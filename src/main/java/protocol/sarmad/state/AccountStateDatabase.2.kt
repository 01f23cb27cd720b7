package protocol.sarmad.state

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Suspending accessors for the staking records kept per address: paid month count, last paid
// month index, last paid time, matured flag and last claim month. Each read and write runs
// under the shared mutex.
class AccountStateDatabase(private val store: KeyValueStore) {

    /**
     * Locks calls on this instance only; a caller's read then write takes the lock twice, so
     * another coroutine can write in between.
     */
    private val mutex = Mutex()

    suspend fun getStakingPaidMonths(address: String): Int = mutex.withLock {
        store.get("staking_months:$address")?.toString(Charsets.UTF_8)?.toIntOrNull() ?: 0
    }

    suspend fun setStakingPaidMonths(address: String, months: Int) = mutex.withLock {
        // Negative counts are stored as 0, the same value a missing or unparsable record reads as.
        store.put("staking_months:$address", months.coerceAtLeast(0).toString().toByteArray(Charsets.UTF_8))
        // Makes withLock return Unit instead of the result of put.
        Unit
    }

    /** Index of the most recently paid stake-month, or -1 when none paid. */
    suspend fun getLastStakingPaidMonthIndex(address: String): Long = mutex.withLock {
        store.get("staking_last_paid_month:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: -1L
    }

    suspend fun setLastStakingPaidMonthIndex(address: String, monthIndex: Long) = mutex.withLock {
        // Not clamped, so -1 can be stored to mean no paid month.
        store.put("staking_last_paid_month:$address", monthIndex.toString().toByteArray(Charsets.UTF_8))
        Unit
    }

    /** Network time of the last staking payment, 0 if never. */
    suspend fun getLastStakingPaidAt(address: String): Long = mutex.withLock {
        store.get("staking_last_paid_at:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
    }

    suspend fun setLastStakingPaidAt(address: String, networkTs: Long) = mutex.withLock {
        // Negative times are stored as 0, which reads back the same as never paid.
        store.put("staking_last_paid_at:$address",
            networkTs.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8))
        Unit
    }

    /** Whether the stake of the address has matured; false when never set. */
    suspend fun isStakeMatured(address: String): Boolean = mutex.withLock {
        // Any stored text other than "1", including unreadable bytes, reads as false.
        store.get("staking_matured:$address")?.toString(Charsets.UTF_8) == "1"
    }

    suspend fun setStakeMatured(address: String, matured: Boolean) = mutex.withLock {
        store.put("staking_matured:$address",
            (if (matured) "1" else "0").toByteArray(Charsets.UTF_8))
        Unit
    }

    /** Index of the most recently claimed month, or -1 when nothing has been claimed. */
    suspend fun getLastStakingClaimMonth(address: String): Long = mutex.withLock {
        store.get("staking_last_claim_month:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: -1L
    }

    suspend fun setLastStakingClaimMonth(address: String, monthIndex: Long) = mutex.withLock {
        store.put("staking_last_claim_month:$address", monthIndex.toString().toByteArray(Charsets.UTF_8))
        Unit
    }
}
