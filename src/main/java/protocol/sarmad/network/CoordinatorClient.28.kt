package protocol.sarmad.network

import kotlinx.serialization.Serializable

/**
 * Holds the wire types for coordinator calls. Because every transaction field has a default,
 * kotlinx.serialization can decode payloads that leave any field out.
 */
class CoordinatorClient {

    // Signed transaction as exchanged with the coordinator; every field has a default.
    @Serializable
    data class TransactionDto(
        val fromAddress: String = "",
        val toAddress: String = "",
        val amount: Long = 0L,
        val gasFee: Long = 0L,
        val timestamp: Long = 0L,
        val signature: String = "",
        val signerPublicKey: String = "",
        val payloadHex: String = "",
        val inviterAddress: String? = null,
        val txHash: String = ""
    )

    // Request body wrapping a single transaction for submission.
    @Serializable
    data class TxSubmission(
        val tx: TransactionDto
    )
}
