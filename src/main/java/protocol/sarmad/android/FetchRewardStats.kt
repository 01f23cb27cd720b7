/*
 * Fetches reward stats for an address from the node service, or null when no service exists.
 */
package protocol.sarmad.android

import protocol.sarmad.metrics.RewardStats

suspend fun fetchRewardStats(activity: MainActivity, addr: String): RewardStats? =
    activity.nodeService?.getRewardStats(addr)
