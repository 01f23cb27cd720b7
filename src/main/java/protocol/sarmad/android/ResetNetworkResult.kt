/*
 * Asks the node service to reset the network; null means no service.
 */
package protocol.sarmad.android

internal suspend fun resetNetworkResult(activity: MainActivity): Result<protocol.sarmad.core.Block>? {
    val s = activity.nodeService ?: return null
    return s.resetNetwork()
}
