/*
 * Reads the block height from the activity's node service, or 0 without one.
 */
package protocol.sarmad.android

internal suspend fun resetNetworkHeight(activity: MainActivity): Long {
    val s = activity.nodeService ?: return 0L
    return s.getBlockHeight()
}
