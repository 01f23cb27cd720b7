package protocol.sarmad.state

/**
 * The account a wallet holds, keyed in [AccountStateDatabase.StateSnapshot.walletAccounts] by wallet id.
 */
data class WalletAccount(
    val address: String,
    val balance: Long,
)
