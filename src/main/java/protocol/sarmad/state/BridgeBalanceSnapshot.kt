package protocol.sarmad.state

/**
 * The bridged balance of one asset at a network time.
 */
data class BridgeBalanceSnapshot(
    val asset: String,
    val balance: Long,
    val timestamp: Long,
)
