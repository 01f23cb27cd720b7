/*
 * Shows network statistics in the Network panel, read in a coroutine from the running node's
 * NetworkStats. The panel changes only when refreshed, which MainActivity does on tab selection
 * and on every height update. With no node running, the placeholder set at setup stays.
 */
package protocol.sarmad.android

import kotlinx.coroutines.launch
import androidx.lifecycle.lifecycleScope
import protocol.sarmad.core.SarmadAmount

// Network panel (tab_network): network statistics.

internal fun MainActivity.setupNetworkPanel() {
    binding.panelNetwork.tvNetworkHeight.text = "Start the node to see the network"
}

/** Fills the panel from the running node's NetworkStats; nothing while the node is stopped. */
internal fun MainActivity.refreshNetworkPanel() {
    val service = nodeService ?: return
    lifecycleScope.launch {
        val stats = service.getNetworkStats()
        val p = binding.panelNetwork
        // Amounts are base units formatted by SarmadAmount and suffixed with SRMD, in the same
        // form the other panels use.
        fun srmd(units: Long) = "${SarmadAmount.format(units)} SRMD"
        p.tvNetworkHeight.text = "Blocks: ${stats.totalBlocks}"
        p.tvDifficulty.text = "Difficulty: ${stats.currentDifficulty}"
        p.tvTotalTx.text = "Transactions: ${stats.totalTransactions} (${stats.mempoolSize} pending)"
        p.tvActiveNodes.text = "Active nodes: ${stats.activeNodeCount}"
        p.tvActiveNodesPool.text = "Active nodes pool: ${srmd(stats.activeNodesPoolBalance)}"
        p.tvTotalMinted.text = "Minted: ${srmd(stats.totalCoinsMinted)}"
        p.tvTotalBurned.text = "Burned: ${srmd(stats.totalCoinsBurned)}"
        p.tvGasBurned.text = "Gas burned: ${srmd(stats.gasFeesBurned)}"
        p.tvInviterBurned.text = "Inviter rewards burned: ${srmd(stats.inviterRewardsBurned)}"
        p.tvStakingPool.text = "Staking pool: ${srmd(stats.stakingPoolBalance)}"
    }
}
