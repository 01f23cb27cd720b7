/*
 * Requests a full-mode sync plan; being private, only this file can call it.
 */
package protocol.sarmad.android

private suspend fun startNodeFullPlan(
    service: NodeService,
): protocol.sarmad.network.CoordinatorClient.SyncPlanDto =
    service.getSyncPlan("full")
