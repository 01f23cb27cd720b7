/*
 * Loads a pair of longs stored by the node service, or null when no service exists.
 */
package protocol.sarmad.android

suspend fun loadPersistedState(activity: MainActivity): Pair<Long, Long>? =
    activity.nodeService?.loadPersistedState()
