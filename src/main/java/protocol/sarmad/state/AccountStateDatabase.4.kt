package protocol.sarmad.state

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Suspending getters and setters that keep per-account inviter, activity and claim
// values in the key-value store, each guarded by the shared mutex.
class AccountStateDatabase(private val store: KeyValueStore) {

    /**
     * Kotlin's Mutex is not reentrant, so no method here may call another while holding it. Each
     * call locks alone, so a get then a set are two separate critical sections.
     */
    private val mutex = Mutex()

    /**
     * Negative values are stored as 0, written as decimal UTF-8 text: -5 becomes "0", 120 becomes
     * "120".
     */
    suspend fun setInviterDailyAccrued(address: String, dayIndex: Long, amount: Long): Unit = mutex.withLock {
        val key = "inviter_daily:${address}:$dayIndex"
        store.put(key, amount.coerceAtLeast(0).toString().toByteArray(Charsets.UTF_8))
    }

    suspend fun getInviterRewardsEarnedTotal(address: String): Long = mutex.withLock {
        // A missing key or unparsable text reads as 0.
        store.get("inviter_earned_total:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
    }

    suspend fun setInviterRewardsEarnedTotal(address: String, amount: Long): Unit = mutex.withLock {
        store.put("inviter_earned_total:$address", amount.coerceAtLeast(0).toString().toByteArray(Charsets.UTF_8))
    }

    suspend fun getActivityMinutes(address: String): Long = mutex.withLock {
        store.get("activity_minutes:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
    }

    suspend fun setActivityMinutes(address: String, minutes: Long): Unit = mutex.withLock {
        store.put("activity_minutes:$address", minutes.coerceAtLeast(0).toString().toByteArray(Charsets.UTF_8))
    }

    suspend fun getActivityLastHeartbeatTs(address: String): Long = mutex.withLock {
        store.get("activity_last_hb_ts:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
    }

    suspend fun setActivityLastHeartbeatTs(address: String, networkTs: Long): Unit = mutex.withLock {
        store.put("activity_last_hb_ts:$address", networkTs.coerceAtLeast(0).toString().toByteArray(Charsets.UTF_8))
    }

    /**
     * One shared key, not per address.
     */
    suspend fun getActivityEpochStart(): Long = mutex.withLock {
        store.get("activity_epoch_start")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
    }

    suspend fun setActivityEpochStart(networkTs: Long): Unit = mutex.withLock {
        store.put("activity_epoch_start", networkTs.coerceAtLeast(0).toString().toByteArray(Charsets.UTF_8))
    }

    suspend fun getActivityClaimable(address: String): Long = mutex.withLock {
        store.get("activity_claimable:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
    }

}
