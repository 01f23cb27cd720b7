/*
 * Plain account record whose fields default to empty, zero or null.
 */
package protocol.sarmad.state

data class SnapshotAccount(
    val address: String = "",
    val balance: Long = 0,
    val nonce: Long = 0,
    val publicKeyHex: String = "",
    val inviterAddress: String? = null
)
