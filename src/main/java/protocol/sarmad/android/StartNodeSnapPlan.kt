/*
 * Requests a snapshot-mode sync plan from the node service; exceptions reach the caller.
 */
package protocol.sarmad.android

internal suspend fun startNodeSnapPlan(
    service: NodeService,
): protocol.sarmad.network.CoordinatorClient.SyncPlanDto =
    service.getSyncPlan("snapshot")
