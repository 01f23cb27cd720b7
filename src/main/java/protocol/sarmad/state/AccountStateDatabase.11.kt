package protocol.sarmad.state

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part of the class AccountStateDatabase: the code that reads and
// writes account, staking, activity, coordinator and producer state through the
// key-value store, guarded by a mutex. The members below are declared in other parts.
//   private fun putLongMap(database: AccountStateDatabase, scale: Long, prefix: String, values: Map<String, Long>, scaleValues: Boolean)
//   private fun putIntMap(database: AccountStateDatabase, prefix: String, values: Map<String, Int>)
//   private fun scaled(scale: Long, value: Long): Long
class AccountStateDatabase private constructor(
    private val store: KeyValueStore
) {

    /**
     * Kotlin's Mutex is not reentrant, so code running under withLock must not call another
     * locking method of this class.
     */
    private val mutex = Mutex()

    suspend fun getTxClaimPayout(txHash: String): Long = mutex.withLock {
        // A missing or non-numeric entry reads as 0.
        store.get("tx_claim_payout:$txHash")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
    }

    suspend fun getTotalCoordPoints(): Long = mutex.withLock {
        val addrs = store.get("reward_tracked_addrs")?.toString(Charsets.UTF_8).orEmpty()
        // Addresses are stored one per line; blank lines are skipped, and an unparsable or missing
        // points entry adds 0.
        addrs.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .fold(0L) { acc, addr ->
                acc + (store.get("coord_points:$addr")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L)
            }
    }

    suspend fun getAllAccountAddresses(): List<String> = mutex.withLock {
        store.keys("acc_").map { it.removePrefix("acc_") }
    }

    suspend fun applySnapshotState(snap: ChainSnapshotState, sourceDecimals: Int = 0): Unit = mutex.withLock {
        // Drops every stored key first, so any state absent from the snapshot is lost, not merged;
        // no other method can interleave while the lock is held.
        store.clear()
        // Snapshots with fewer than 6 decimals are scaled up by 1_000_000.
        val scale = if (sourceDecimals < 6) 1_000_000L else 1L
        snap.accounts
            .filter { it.address.isNotBlank() }
            .forEach { account ->
                setAccountInternal(
                    AccountState(
                        account.address,
                        scaled(scale, account.balance).coerceAtLeast(0L),
                        account.nonce.coerceAtLeast(0L),
                        account.publicKeyHex,
                        account.inviterAddress
                    )
                )
            }
        snap.contractBalances.forEach { (contractAddress, balance) ->
            store.put("contract_balance:$contractAddress", scaled(scale, balance).toString().toByteArray(Charsets.UTF_8))
        }
        putLongMap(this, scale, "staking_shares:", snap.stakingShares, true)
        // The total is summed from the snapshot with negatives clamped per entry, e.g. {a: 2, b:
        // -1} at scale 1_000_000 gives 2_000_000.
        store.put(
            "staking_shares_total",
            snap.stakingShares.values.fold(0L) { acc, value -> acc + scaled(scale, value).coerceAtLeast(0L) }
                .toString().toByteArray(Charsets.UTF_8)
        )
        putIntMap(this, "staking_months:", snap.stakingPaidMonths)
        putLongMap(this, scale, "staking_last_paid_month:", snap.lastStakingPaidMonth, false)
        snap.stakeMatured.forEach { (address, value) ->
            store.put("staking_matured:$address", if (value) "1".toByteArray(Charsets.UTF_8) else "0".toByteArray(Charsets.UTF_8))
        }
        // The total is clamped to zero before scaling.
        store.put(
            "staking_matured_total",
            scaled(scale, snap.maturedStakingSharesTotal.coerceAtLeast(0L)).toString().toByteArray(Charsets.UTF_8)
        )
        putLongMap(this, scale, "staking_last_claim_month:", snap.lastStakingClaimMonth, false)
        putLongMap(this, scale, "staking_claimed_total:", snap.stakingClaimedTotal, true)
        putLongMap(this, scale, "staking_reward_period:", snap.stakingRewardPeriod, false)
        putLongMap(this, scale, "staking_reward_claimable:", snap.stakingRewardClaimable, true)
        putLongMap(this, scale, "staking_reward_claimable_at:", snap.stakingRewardClaimableAt, false)
        store.put("staking_reward_global_period", snap.lastMaterializedStakingPeriod.toString().toByteArray(Charsets.UTF_8))
        if (snap.trackedStakingAddresses.isNotEmpty()) {
            store.put("staking_tracked_addrs", snap.trackedStakingAddresses.sorted().joinToString("\n").toByteArray(Charsets.UTF_8))
        }
        putLongMap(this, scale, "activity_claimable:", snap.activityPoints, true)
        putLongMap(this, scale, "activity_points_ts:", snap.activityPointsUpdatedAt, false)
        putLongMap(this, scale, "activity_earned_total:", snap.activityRewardsEarnedTotal, true)
        putLongMap(this, scale, "activity_heartbeat_day:", snap.lastActivityHeartbeatDay, false)
        putLongMap(this, scale, "activity_minutes:", snap.activityMinutes, false)
        putLongMap(this, scale, "activity_last_hb_ts:", snap.activityLastHeartbeatTs, false)
        store.put("activity_epoch_start", snap.activityEpochStart.toString().toByteArray(Charsets.UTF_8))
        // Uses the same prefix as activityPoints above, so for an address present in both maps
        // this value is the one kept; reordering these two calls changes the stored result.
        putLongMap(this, scale, "activity_claimable:", snap.activityClaimable, true)
        putLongMap(this, scale, "activity_claimable_at:", snap.activityClaimableAt, false)
        putLongMap(this, scale, "coord_points:", snap.coordPoints, true)
        putLongMap(this, scale, "coord_points_ts:", snap.coordPointsUpdatedAt, false)
        putLongMap(this, scale, "coord_heartbeat_day:", snap.lastCoordHeartbeatDay, false)
        putLongMap(this, scale, "coord_earned_total:", snap.coordRewardsEarnedTotal, true)
        putLongMap(this, scale, "last_mined_at:", snap.lastMinedAt, false)
        putLongMap(this, scale, "last_mined_height:", snap.lastMinedHeight, false)
        // After the clear, an absent key means the flag is off, so only the true case is written.
        if (snap.arscBlockEpoch) {
            store.put("arsc_block_epoch", "1".toByteArray(Charsets.UTF_8))
        }
        putLongMap(this, scale, "inviter_claimable:", snap.inviterClaimable, true)
        putLongMap(this, scale, "inviter_claimable_ts:", snap.inviterClaimableUpdatedAt, false)
        snap.inviterDailyAccrued.forEach { (key, value) ->
            store.put("inviter_daily:$key", scaled(scale, value).toString().toByteArray(Charsets.UTF_8))
        }
        putLongMap(this, scale, "inviter_earned_total:", snap.inviterRewardsEarnedTotal, true)
        putIntMap(this, "invitee_count:", snap.inviteeCount)
        putLongMap(this, scale, "producer_bond:", snap.producerBondLocked, true)
        putLongMap(this, scale, "producer_unbond_at:", snap.producerUnbondAt, false)
        if (snap.producerJoined.isNotEmpty()) {
            // Blank entries are dropped and duplicates are removed, and the list is sorted so the
            // stored newline list is deterministic.
            val joined = snap.producerJoined.filter { it.isNotBlank() }.distinct().sorted()
            store.put("producer_joined_addrs", joined.joinToString("\n").toByteArray(Charsets.UTF_8))
        }
        if (snap.producerParked.isNotEmpty()) {
            val parked = snap.producerParked.filter { it.isNotBlank() }.distinct().sorted()
            store.put("producer_parked_addrs", parked.joinToString("\n").toByteArray(Charsets.UTF_8))
        }
        // Without invitee counts in the snapshot, derive them from the accounts' inviters.
        if (snap.inviteeCount.isEmpty()) {
            val inviteeCounts = mutableMapOf<String, Int>()
            snap.accounts.forEach { account ->
                val inviter = account.inviterAddress ?: return@forEach
                // Counts every snapshot account, including those with a blank address that were
                // skipped above; three accounts naming one inviter give it a count of 3.
                inviteeCounts[inviter] = (inviteeCounts[inviter] ?: 0) + 1
            }
            putIntMap(this, "invitee_count:", inviteeCounts)
        }
        if (snap.trackedRewardAddresses.isNotEmpty()) {
            store.put("reward_tracked_addrs", snap.trackedRewardAddresses.sorted().joinToString("\n").toByteArray(Charsets.UTF_8))
        }
        // Always 6, because every scaled amount above is now in six-decimal units.
        store.put("srmd_decimals", "6".toByteArray(Charsets.UTF_8))
    }

}
