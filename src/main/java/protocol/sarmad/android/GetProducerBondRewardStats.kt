/*
 * Passes the address straight to the node service and returns its reward stats.
 */
package protocol.sarmad.android

import protocol.sarmad.metrics.RewardStats

suspend fun getProducerBondRewardStats(svc: NodeService, addr: String): RewardStats {
    return svc.getRewardStats(addr)
}
