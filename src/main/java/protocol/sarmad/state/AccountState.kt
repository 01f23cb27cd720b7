package protocol.sarmad.state

import kotlinx.serialization.Serializable

@Serializable
data class AccountState(
    val address: String,
    var balance: Long = 0L,
    var nonce: Long = 0L,
    val publicKeyHex: String = "",
    val inviterAddress: String? = null,
) {
    /**
     * Returns a copy of this state with the given balance.
     */
    fun copyWithBalance(newBalance: Long): AccountState {
        // This instance stays unchanged, and every field other than balance carries over as-is.
        return this.copy(balance = newBalance)
    }
}
