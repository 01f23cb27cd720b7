package protocol.sarmad.network

import kotlinx.serialization.Serializable

/**
 * Every SnapshotStateDto field has a default, so kotlinx.serialization can decode a snapshot that
 * omits any field: missing maps and lists become empty, counters 0 and flags false.
 * lastMaterializedStakingPeriod alone defaults to -1, which keeps a missing value distinct from a
 * real period 0. State for an address is split across parallel String-keyed maps, and nothing here
 * makes their key sets match, so a key may be present in one map and absent from another.
 */
class CoordinatorClient {

    /** Serializable snapshot of account, staking, activity, coordinator, inviter and producer state. */
    @Serializable
    class SnapshotStateDto(
        val accounts: List<SnapshotAccountDto> = emptyList(),
        val contractBalances: Map<String, Long> = emptyMap(),
        val stakingShares: Map<String, Long> = emptyMap(),
        val stakingPaidMonths: Map<String, Int> = emptyMap(),
        val lastStakingPaidMonth: Map<String, Long> = emptyMap(),
        val stakeMatured: Map<String, Boolean> = emptyMap(),
        val maturedStakingSharesTotal: Long = 0L,
        val lastStakingClaimMonth: Map<String, Long> = emptyMap(),
        val stakingClaimedTotal: Map<String, Long> = emptyMap(),
        val stakingRewardPeriod: Map<String, Long> = emptyMap(),
        val stakingRewardClaimable: Map<String, Long> = emptyMap(),
        val stakingRewardClaimableAt: Map<String, Long> = emptyMap(),
        val lastMaterializedStakingPeriod: Long = -1L,
        val trackedStakingAddresses: List<String> = emptyList(),
        val activityPoints: Map<String, Long> = emptyMap(),
        val activityPointsUpdatedAt: Map<String, Long> = emptyMap(),
        val activityRewardsEarnedTotal: Map<String, Long> = emptyMap(),
        val lastActivityHeartbeatDay: Map<String, Long> = emptyMap(),
        val activityMinutes: Map<String, Long> = emptyMap(),
        val activityLastHeartbeatTs: Map<String, Long> = emptyMap(),
        val activityEpochStart: Long = 0L,
        val activityClaimable: Map<String, Long> = emptyMap(),
        val activityClaimableAt: Map<String, Long> = emptyMap(),
        val coordPoints: Map<String, Long> = emptyMap(),
        val coordPointsUpdatedAt: Map<String, Long> = emptyMap(),
        val lastCoordHeartbeatDay: Map<String, Long> = emptyMap(),
        val coordRewardsEarnedTotal: Map<String, Long> = emptyMap(),
        val lastMinedAt: Map<String, Long> = emptyMap(),
        val lastMinedHeight: Map<String, Long> = emptyMap(),
        val arscBlockEpoch: Boolean = false,
        val inviterClaimable: Map<String, Long> = emptyMap(),
        val inviterClaimableUpdatedAt: Map<String, Long> = emptyMap(),
        val inviterDailyAccrued: Map<String, Long> = emptyMap(),
        val inviterRewardsEarnedTotal: Map<String, Long> = emptyMap(),
        val inviteeCount: Map<String, Int> = emptyMap(),
        val producerBondLocked: Map<String, Long> = emptyMap(),
        val producerUnbondAt: Map<String, Long> = emptyMap(),
        val producerJoined: List<String> = emptyList(),
        val producerParked: List<String> = emptyList(),
        val trackedRewardAddresses: List<String> = emptyList()
    )
}
