package protocol.sarmad.android

private suspend fun startNodeSnapPlan(
    service: NodeService,
): protocol.sarmad.network.CoordinatorClient.SyncPlanDto =
    service.getSyncPlan("snapshot")
