package protocol.sarmad.state

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountStateDatabase(
    private val store: KeyValueStore
) {
    private val mutex = Mutex()

    suspend fun getMaturedStakingSharesTotal(): Long = mutex.withLock {
        // A missing or unparseable value reads as 0.
        store.get("staking_matured_total")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
    }

    suspend fun setMaturedStakingSharesTotal(total: Long): Unit = mutex.withLock {
        // Negative totals are stored as 0, e.g. -5 becomes 0.
        val t = total.coerceAtLeast(0L)
        store.put("staking_matured_total", t.toString().toByteArray(Charsets.UTF_8))
    }

    suspend fun getTotalStakingSharesSubscribed(): Long = mutex.withLock {
        // Recompute from the per-address entries and refresh the cached total.
        val computed = recomputeTotalStakingSharesUnlocked()
        store.put("staking_shares_total", computed.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8))
        computed
    }

    suspend fun addTotalStakingSharesSubscribed(delta: Long): Unit = mutex.withLock {
        if (delta == 0L) return@withLock
        val computed = recomputeTotalStakingSharesUnlocked()
        store.put("staking_shares_total", computed.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8))
    }

    /**
     * Caller must already hold mutex; Mutex is not reentrant, so taking it again here would
     * suspend forever.
     */
    private fun recomputeTotalStakingSharesUnlocked(): Long {
        var sum = 0L
        for (k in store.keys("staking_shares:")) {
            val addr = k.removePrefix("staking_shares:")
            // Keys with an empty suffix or the suffix "total" are not per-address entries and are
            // left out of the sum.
            if (addr.isEmpty() || addr == "total") continue
            // A missing or non-numeric entry counts as 0.
            val v = store.get("staking_shares:$addr")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
            sum += v
        }
        return sum
    }

    suspend fun getInviterClaimable(address: String): Long = mutex.withLock {
        store.get("inviter_claimable:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
    }

    suspend fun setInviterClaimable(address: String, amount: Long): Unit = mutex.withLock {
        val v = amount.coerceAtLeast(0L)
        store.put("inviter_claimable:$address", v.toString().toByteArray(Charsets.UTF_8))
    }

    suspend fun getInviterClaimableUpdatedAt(address: String): Long = mutex.withLock {
        store.get("inviter_claimable_ts:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
    }

    suspend fun setInviterClaimableUpdatedAt(address: String, networkTs: Long): Unit = mutex.withLock {
        // Unlike the amounts, timestamps are stored without clamping.
        store.put("inviter_claimable_ts:$address", networkTs.toString().toByteArray(Charsets.UTF_8))
    }

    /** Daily accrued amount for a given dayIndex. */
    suspend fun getInviterDailyAccrued(address: String, dayIndex: Long): Long = mutex.withLock {
        // One key per address and day, e.g. "inviter_daily:A:3".
        store.get("inviter_daily:$address:$dayIndex")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
    }

}
