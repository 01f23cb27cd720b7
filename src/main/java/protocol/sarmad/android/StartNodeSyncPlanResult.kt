/*
 * Requests a full-mode sync plan, wrapping any thrown error, cancellation included, in a failed
 * Result.
 */
package protocol.sarmad.android

internal suspend fun startNodeSyncPlanResult(
    service: NodeService,
): Result<protocol.sarmad.network.CoordinatorClient.SyncPlanDto> = runCatching {
    service.getSyncPlan("full")
}
