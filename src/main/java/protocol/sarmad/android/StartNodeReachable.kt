package protocol.sarmad.android

private suspend fun startNodeReachable(service: NodeService): Boolean =
    service.isCoordinatorReachable()
