package protocol.sarmad.state

/**
 * One account in an [AccountStateDatabase.StateSnapshot], keyed there by its address.
 */
data class AccountRecord(
    val address: String,
    val balance: Long,
    val nonce: Long,
)
