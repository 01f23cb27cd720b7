package protocol.sarmad.android

/** Genesis epoch seconds from the running node, or null when the node is not running. */
private fun MainActivity.genesisEpochSecondsOrNull(): Long? = nodeService?.genesisEpochSeconds
