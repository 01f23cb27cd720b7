package protocol.sarmad.state

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Per-account activity state (claimable amounts, claimable timestamps, points, points timestamps
// and earned rewards totals), each stored as UTF-8 text in the key-value store under the mutex.
class AccountStateDatabase(
    private val store: KeyValueStore,
    private val nodeId: NodeId,
    private val signer: NodeSigner,
) {
    /**
     * Each call locks only its own single get or put, so a read followed by a set is two separate
     * steps and not atomic as a pair.
     */
    private val mutex = Mutex()

    /**
     * Negative amounts are stored as zero, e.g. -5 is written as the text "0".
     */
    suspend fun setActivityClaimable(address: String, amount: Long) {
        mutex.withLock {
            store.put(
                "activity_claimable:$address",
                amount.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8),
            )
        }
    }

    /**
     * A missing key or text that doesn't parse as a Long reads as 0.
     */
    suspend fun getActivityClaimableAt(address: String): Long {
        return mutex.withLock {
            store.get("activity_claimable_at:$address")
                ?.toString(Charsets.UTF_8)
                ?.toLongOrNull()
                ?: 0L
        }
    }

    suspend fun setActivityClaimableAt(address: String, networkTs: Long) {
        mutex.withLock {
            store.put(
                "activity_claimable_at:$address",
                networkTs.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8),
            )
        }
    }

    suspend fun getActivityPoints(address: String): Long {
        return mutex.withLock {
            store.get("activity_claimable:$address")
                ?.toString(Charsets.UTF_8)
                ?.toLongOrNull()
                ?: 0L
        }
    }

    suspend fun setActivityPoints(address: String, points: Long) {
        mutex.withLock {
            store.put(
                "activity_claimable:$address",
                points.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8),
            )
        }
    }

    /**
     * The points timestamp is returned only when the claimable timestamp is absent or not numeric.
     * If both are unusable the result is 0.
     */
    suspend fun getActivityPointsUpdatedAt(address: String): Long {
        return mutex.withLock {
            // Prefer the claimable timestamp; fall back to the points timestamp.
            store.get("activity_claimable_at:$address")
                ?.toString(Charsets.UTF_8)
                ?.toLongOrNull()
                ?: store.get("activity_points_ts:$address")
                    ?.toString(Charsets.UTF_8)
                    ?.toLongOrNull()
                ?: 0L
        }
    }

    suspend fun setActivityPointsUpdatedAt(address: String, networkTs: Long) {
        mutex.withLock {
            store.put(
                "activity_points_ts:$address",
                networkTs.toString().toByteArray(Charsets.UTF_8),
            )
        }
    }

    suspend fun getActivityRewardsEarnedTotal(address: String): Long {
        return mutex.withLock {
            store.get("activity_earned_total:$address")
                ?.toString(Charsets.UTF_8)
                ?.toLongOrNull()
                ?: 0L
        }
    }

    /**
     * A total is stored as decimal text, e.g. 1200 becomes the bytes of "1200".
     */
    suspend fun setActivityRewardsEarnedTotal(address: String, amount: Long) {
        mutex.withLock {
            store.put(
                "activity_earned_total:$address",
                amount.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8),
            )
        }
    }

}
