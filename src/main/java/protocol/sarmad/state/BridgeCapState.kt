package protocol.sarmad.state

/**
 * A bridge cap for one asset: the limit in USD and the exposure already used against it.
 */
data class BridgeCapState(
    val asset: String,
    val capUsd: Long,
    val usedUsd: Long,
)
