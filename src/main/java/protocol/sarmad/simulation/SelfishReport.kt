/*
 * Holds a selfish-mining run's fork and reorg depths and whether nodes converged.
 */
package protocol.sarmad.simulation

data class SelfishReport(
    val forkDepth: Int,
    val reorgDepth: Int,
    val finalChainHeight: Long,
    val allSameTip: Boolean,
    val allSameHeight: Boolean,
    val tipHash: String
)
