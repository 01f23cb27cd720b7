package protocol.sarmad.state

import java.nio.charset.StandardCharsets
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Staking reward, reward address tracking and transaction payout storage
// members, each guarded by the database mutex.
class AccountStateDatabase(
    private val store: KeyValueStore
) {
    /**
     * The kotlinx Mutex is not reentrant. The *Unlocked helpers must never call the public
     * methods, or the coroutine deadlocks. The track* read-modify-write steps rely on this lock to
     * avoid losing entries.
     */
    private val mutex = Mutex()

    private fun putStakingRewardClaimableAtUnlocked(address: String, networkTs: Long) {
        // Negative timestamps are clamped, so -5 is stored as "0".
        store.put(KEY_STAKING_REWARD_CLAIMABLE_PREFIX + address, networkTs.coerceAtLeast(0L).toString().toByteArray(StandardCharsets.UTF_8))
    }

    private fun getLastMaterializedStakingPeriodUnlocked(): Long {
        val raw = store.get(KEY_STAKING_REWARD_GLOBAL_PERIOD) ?: return -1L
        // A missing or non-numeric value both read as -1.
        return raw.toString(StandardCharsets.UTF_8).toLongOrNull() ?: -1L
    }

    private fun setLastMaterializedStakingPeriodUnlocked(period: Long) {
        store.put(KEY_STAKING_REWARD_GLOBAL_PERIOD, period.toString().toByteArray(StandardCharsets.UTF_8))
    }

    private fun getTrackedStakingAddressesUnlocked(): Set<String> {
        val raw = store.get(KEY_STAKING_TRACKED_ADDRS) ?: return emptySet()
        // Each line is trimmed and blank lines are skipped, so surrounding whitespace in an
        // address is lost.
        return raw.toString(StandardCharsets.UTF_8)
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    private fun trackStakingAddressUnlocked(address: String) {
        val set = getTrackedStakingAddressesUnlocked().toMutableSet()
        // An address that is already tracked causes no write.
        if (!set.add(address)) return
        // The set is written sorted, so a newly tracked address may land anywhere in the stored
        // list.
        store.put(KEY_STAKING_TRACKED_ADDRS, set.sorted().joinToString("\n").toByteArray(StandardCharsets.UTF_8))
    }

    private fun getTrackedRewardAddressesUnlocked(): Set<String> {
        val raw = store.get(KEY_REWARD_TRACKED_ADDRS) ?: return emptySet()
        return raw.toString(StandardCharsets.UTF_8)
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    private fun trackRewardAddressUnlocked(address: String) {
        val set = getTrackedRewardAddressesUnlocked().toMutableSet()
        if (!set.add(address)) return
        // This is written in the order the set was read, with the new address last. It is not
        // sorted.
        store.put(KEY_REWARD_TRACKED_ADDRS, set.joinToString("\n").toByteArray(StandardCharsets.UTF_8))
    }


    private fun setTxClaimPayoutUnlocked(txHash: String, amount: Long) {
        // A blank hash or a zero or negative amount is dropped silently, and nothing is stored.
        if (txHash.isBlank() || amount <= 0L) return
        store.put(KEY_TX_PAYOUT_PREFIX + txHash, amount.toString().toByteArray(StandardCharsets.UTF_8))
    }

    suspend fun setStakingRewardClaimableAt(address: String, networkTs: Long) = mutex.withLock {
        putStakingRewardClaimableAtUnlocked(address, networkTs)
    }

    suspend fun getLastMaterializedStakingPeriod(): Long = mutex.withLock {
        getLastMaterializedStakingPeriodUnlocked()
    }

    suspend fun setLastMaterializedStakingPeriod(period: Long) = mutex.withLock {
        setLastMaterializedStakingPeriodUnlocked(period)
    }

    suspend fun getTrackedStakingAddresses(): Set<String> = mutex.withLock {
        getTrackedStakingAddressesUnlocked()
    }

    suspend fun trackStakingAddress(address: String) = mutex.withLock {
        trackStakingAddressUnlocked(address)
    }

    suspend fun getTrackedRewardAddresses(): Set<String> = mutex.withLock {
        getTrackedRewardAddressesUnlocked()
    }

    suspend fun trackRewardAddress(address: String) = mutex.withLock {
        trackRewardAddressUnlocked(address)
    }

    suspend fun setTxClaimPayout(txHash: String, amount: Long) = mutex.withLock {
        setTxClaimPayoutUnlocked(txHash, amount)
    }

    companion object {
        private const val KEY_STAKING_REWARD_CLAIMABLE_PREFIX = "staking_reward_claimable_at:"
        private const val KEY_STAKING_TRACKED_ADDRS = "staking_tracked_addrs"
        private const val KEY_STAKING_REWARD_GLOBAL_PERIOD = "staking_reward_global_period"
        private const val KEY_REWARD_TRACKED_ADDRS = "reward_tracked_addrs"
        private const val KEY_TX_PAYOUT_PREFIX = "tx_claim_payout:"
    }
}
