package protocol.sarmad.network

import kotlinx.serialization.Serializable

/**
 * SnapshotStateDto is nested, not inner, so it holds no reference to a CoordinatorClient and
 * kotlinx.serialization can encode and decode it on its own. None of its properties has a default,
 * so decoding fails unless every key is present. Each key is the property name, so renaming or
 * adding a property breaks reading snapshots written before the change.
 */
class CoordinatorClient {

    /**
     * Serializable snapshot of the persisted state: accounts, contract balances,
     * staking positions, activity points, coordinator points, inviter claimables
     * and producer bonds / parking.
     */
    @Serializable
    data class SnapshotStateDto(
        val accounts: List<SnapshotAccountDto>,
        val contractBalances: Map<String, Long>,
        val stakingShares: Map<String, Long>,
        val stakingPaidMonths: Map<String, Int>,
        val lastStakingPaidMonth: Map<String, Long>,
        val stakeMatured: Map<String, Boolean>,
        val maturedStakingSharesTotal: Long,
        val lastStakingClaimMonth: Map<String, Long>,
        val stakingClaimedTotal: Map<String, Long>,
        val stakingRewardPeriod: Map<String, Long>,
        val stakingRewardClaimable: Map<String, Long>,
        val stakingRewardClaimableAt: Map<String, Long>,
        val lastMaterializedStakingPeriod: Long,
        val trackedStakingAddresses: List<String>,
        val activityPoints: Map<String, Long>,
        val activityPointsUpdatedAt: Map<String, Long>,
        val activityRewardsEarnedTotal: Map<String, Long>,
        val lastActivityHeartbeatDay: Map<String, Long>,
        val activityMinutes: Map<String, Long>,
        val activityLastHeartbeatTs: Map<String, Long>,
        val activityEpochStart: Long,
        val activityClaimable: Map<String, Long>,
        val activityClaimableAt: Map<String, Long>,
        val coordPoints: Map<String, Long>,
        val coordPointsUpdatedAt: Map<String, Long>,
        val lastCoordHeartbeatDay: Map<String, Long>,
        val coordRewardsEarnedTotal: Map<String, Long>,
        val lastMinedAt: Map<String, Long>,
        val lastMinedHeight: Map<String, Long>,
        val arscBlockEpoch: Boolean,
        val inviterClaimable: Map<String, Long>,
        val inviterClaimableUpdatedAt: Map<String, Long>,
        val inviterDailyAccrued: Map<String, Long>,
        val inviterRewardsEarnedTotal: Map<String, Long>,
        val inviteeCount: Map<String, Int>,
        val producerBondLocked: Map<String, Long>,
        val producerUnbondAt: Map<String, Long>,
        val producerJoined: List<String>,
        val producerParked: List<String>,
        val trackedRewardAddresses: List<String>,
    )
}
