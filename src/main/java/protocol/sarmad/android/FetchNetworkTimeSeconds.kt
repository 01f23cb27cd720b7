/*
 * Asks the node service for network time in seconds, and gives 0 when no service exists.
 */
package protocol.sarmad.android

suspend fun fetchNetworkTimeSeconds(activity: MainActivity): Long =
    activity.nodeService?.getNetworkTimeSeconds() ?: 0L
