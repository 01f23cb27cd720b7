package protocol.sarmad.core

import kotlinx.serialization.Serializable

/**
 * Sarmad transfer transaction. Equality and hash code are based on [txHash].
 */
@Serializable
data class Transaction(
    val fromAddress: String,
    val toAddress: String,
    val amount: Long,
    val gasFee: Long,
    val timestamp: Long,
    val signature: String,
    /**
     * Public key of the signer, hex-encoded (optional).
     */
    val signerPublicKey: String = "",
    // Optional contract payload; included in the signed bytes via `ContractPayload.payloadHex`.
    val payload: ByteArray? = null,
    // Optional inviter address; not part of the signed bytes.
    val inviterAddress: String? = null,
) {
    /**
     * Bytes to sign: fromAddress, toAddress, amount, gasFee, timestamp and the payload hex,
     * joined with '|'.
     */
    fun toBytesForSigning(): ByteArray {
        val payloadHex = ContractPayload.payloadHex(payload)
        // The signature, signer key and inviter are not part of these bytes.
        return "$fromAddress|$toAddress|$amount|$gasFee|$timestamp|$payloadHex".toByteArray()
    }

    /**
     * The hash covers only the signed bytes, so it ignores signature, signer key and inviter
     * address.
     */
    fun txHash(): String = HashUtils.sha3_256Hex(toBytesForSigning())

    /** Size in bytes: signing bytes plus signature, public key and payload lengths. */
    fun sizeBytes(): Int = toBytesForSigning().size + signature.length + signerPublicKey.length + (payload?.size ?: 0)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Transaction) return false
        // Transactions with the same signed content are equal even if their signatures differ.
        return txHash() == other.txHash()
    }

    /**
     * Matches equals; the hash is recomputed on every call.
     */
    override fun hashCode(): Int = txHash().hashCode()
}
