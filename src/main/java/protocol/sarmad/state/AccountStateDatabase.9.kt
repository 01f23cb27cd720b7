package protocol.sarmad.state

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Coordinator accounting values (keys: coord_heartbeat_day:, coord_earned_total:).
const val STATE_KEY_COORD_HEARTBEAT_DAY = "coord_heartbeat_day:"
/**
 * Full keys are prefix plus address, e.g. "coord_earned_total:" + address.
 */
const val STATE_KEY_COORD_EARNED_TOTAL = "coord_earned_total:"

/**
 * Database layer for node state storage.
 * Values are stored as UTF-8 decimal strings in a key-value store; every access holds the mutex.
 */
class AccountStateDatabase(private val store: KeyValueStore) {

    /**
     * Mutex is not reentrant, so no method may call another from inside its lock. A get followed
     * by a set takes the lock twice, so read-modify-write across two calls is not atomic.
     */
    private val mutex = Mutex()

    /** Set last coordinator heartbeat day for account. */
    suspend fun setLastCoordHeartbeatDay(address: String, dayIndex: Long) {
        mutex.withLock {
            store.put(STATE_KEY_COORD_HEARTBEAT_DAY + address, dayIndex.toString().toByteArray(Charsets.UTF_8))
        }
    }

    /** Get coordinator earned total. Returns 0 if missing or unreadable. */
    suspend fun getCoordRewardsEarnedTotal(address: String): Long {
        mutex.withLock {
            // toLongOrNull yields null for non-numeric or out-of-range text, so a corrupt entry
            // reads as 0 instead of throwing.
            return store.get(STATE_KEY_COORD_EARNED_TOTAL + address)?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
        }
    }

    /** Set coordinator earned total; negative amounts are stored as 0. */
    suspend fun setCoordRewardsEarnedTotal(address: String, amount: Long) {
        mutex.withLock {
            // A negative amount such as -5 is written as "0".
            store.put(STATE_KEY_COORD_EARNED_TOTAL + address, amount.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8))
        }
    }

    /** Get staking claimed total. Returns 0 if missing or unreadable. */
    suspend fun getStakingClaimedTotal(address: String): Long {
        mutex.withLock {
            return store.get("staking_claimed_total:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
        }
    }

    /** Set staking claimed total; negative amounts are stored as 0. */
    suspend fun setStakingClaimedTotal(address: String, amount: Long) {
        mutex.withLock {
            store.put("staking_claimed_total:$address", amount.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8))
        }
    }

    /** Get staking reward period. Returns -1 if none is recorded or the value is unreadable. */
    suspend fun getStakingRewardPeriod(address: String): Long {
        mutex.withLock {
            // -1 separates "never recorded" from a real period 0. A stored -1 or unparsable text
            // also reads back as -1.
            return store.get("staking_reward_period:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: -1L
        }
    }

    /** Set staking reward period (stored as given). */
    suspend fun setStakingRewardPeriod(address: String, period: Long) {
        mutex.withLock {
            // Unlike the amount setters, the period is not clamped.
            store.put("staking_reward_period:$address", period.toString().toByteArray(Charsets.UTF_8))
        }
    }

    /** Get claimable staking reward. Returns 0 if missing or unreadable. */
    suspend fun getStakingRewardClaimable(address: String): Long {
        mutex.withLock {
            return store.get("staking_reward_claimable:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
        }
    }

    /** Set claimable staking reward; negative amounts are stored as 0. */
    suspend fun setStakingRewardClaimable(address: String, amount: Long) {
        mutex.withLock {
            store.put("staking_reward_claimable:$address", amount.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8))
        }
    }

    /** Get the time at which the staking reward becomes claimable. Returns 0 if missing or unreadable. */
    suspend fun getStakingRewardClaimableAt(address: String): Long {
        mutex.withLock {
            return store.get("staking_reward_claimable_at:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
        }
    }
}
