package protocol.sarmad.android

/** Refresh the genesis epoch from the coordinator; null when the node is not running. */
internal suspend fun MainActivity.refreshGenesisAnchor(): Long? {
    // No running node means nothing to refresh, so return null.
    val svc = nodeService ?: return null
    return svc.refreshGenesisEpochFromCoordinator()
}
