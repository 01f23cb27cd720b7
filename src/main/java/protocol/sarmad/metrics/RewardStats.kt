package protocol.sarmad.metrics

/**
 * Staking, activity, referral and producer bond reward state.
 */
data class RewardStats(
    val stakingPaidMonths: Int,
    val stakingRequiredMonths: Int,
    val stakingMatured: Boolean,
    val stakingShares: Long,
    val stakingClaimableEstimate: Long,
    val stakingNextMonthEstimate: Double,
    val stakingClaimedTotal: Long,
    val canSubscribeStaking: Boolean,
    val stakingDaysUntilNextPayment: Int,
    /** Month index at last paid staking reward; -1 = none yet. */
    val stakingLastPaidMonthIndex: Long = -1,
    val canActivateStaking: Boolean,
    val canClaimStaking: Boolean,
    val activityClaimable: Long,
    val activityClaimedTotal: Long,
    val activityHoursLogged: Int,
    val activityEligibleBlocks: Long = 0,
    val activityClaimCooldownSeconds: Long,
    val activityEpochRemainingSeconds: Long = 0,
    val activityEpochRemainingBlocks: Long = 0,
    /** Block height where the current epoch started. */
    val activityEpochStart: Long = 0,
    val activityBlockEpoch: Boolean = false,
    val canClaimActivity: Boolean,
    val inviterClaimable: Long,
    val inviterClaimedTotal: Long,
    val canClaimReferral: Boolean,
    val chainCaughtUp: Boolean,
    val networkTimestampSeconds: Long,
    val chainHeight: Long = 0,
    /** Locked producer bond amount. */
    val producerBondLocked: Long = 0,
    /** Unix timestamp when bond unlocks (0 = not unbonding). */
    val producerUnbondAt: Long = 0,
    val producerBonded: Boolean = false,
    val producerBondClaimable: Boolean = false,
    /** Days remaining until bond unlock (0 = ready). */
    val producerUnbondDaysLeft: Int = 0
)
