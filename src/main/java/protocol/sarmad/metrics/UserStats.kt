/*
 * Bundles eight Long totals into one immutable value whose generated equality compares all of
 * them.
 */
package protocol.sarmad.metrics

data class UserStats(
    val walletBalance: Long,
    val blocksMined: Long,
    val transactionsSent: Long,
    val transactionsReceived: Long,
    val gasSpent: Long,
    val inviterRewardsEarned: Long,
    val activityRewardsEarned: Long,
    val stakingSharesOwned: Long,
)
