package protocol.sarmad.android

/** Genesis epoch seconds from the running node, or null when the node is not running. */
internal fun MainActivity.genesisEpochSecondsOrNull(): Long? = nodeService?.genesisEpochSeconds
