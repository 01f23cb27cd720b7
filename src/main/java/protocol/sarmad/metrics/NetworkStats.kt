/*
 * Immutable value snapshot of block, transaction and coin totals, pool balances, difficulty,
 * mempool size and active node count.
 */
package protocol.sarmad.metrics

/**
 * Only the two pool balances default to zero when omitted; every other field must be supplied.
 */
data class NetworkStats(
    val totalBlocks: Long,
    val totalTransactions: Long,
    val totalCoinsMinted: Long,
    val totalCoinsBurned: Long,
    val gasFeesBurned: Long,
    val inviterRewardsBurned: Long,
    val stakingPoolBalance: Long = 0L,
    val activeNodesPoolBalance: Long = 0L,
    val currentDifficulty: String,
    val mempoolSize: Int,
    val activeNodeCount: Int
)
