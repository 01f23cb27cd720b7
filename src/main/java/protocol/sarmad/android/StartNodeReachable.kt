/*
 * Reports whether the node service can reach the coordinator.
 */
package protocol.sarmad.android

internal suspend fun startNodeReachable(service: NodeService): Boolean =
    service.isCoordinatorReachable()
