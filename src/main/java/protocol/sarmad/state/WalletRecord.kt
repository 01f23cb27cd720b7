package protocol.sarmad.state

/**
 * A wallet known to the state, by id and address.
 */
data class WalletRecord(
    val id: String,
    val address: String,
)
