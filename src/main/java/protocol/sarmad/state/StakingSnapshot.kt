package protocol.sarmad.state

/**
 * The staking part of an [AccountStateDatabase.StateSnapshot]: one entry per staker and the totals.
 */
data class StakingSnapshot(
    val stakes: List<AccountStateDatabase.StakeSnapshot>,
    val totalShares: Long,
    val maturedSharesTotal: Long,
)
