package protocol.sarmad.core

import kotlinx.serialization.Serializable

/** Block header; the same ten fields as CoordinatorClient.BlockHeaderDto. */
@Serializable
data class BlockHeader(
    val version: Int,
    val previousBlockHash: String,
    val networkTime: Long,
    val timestamp: Long,
    val merkleRoot: String,
    val difficultyTarget: String,
    val nonce: Long,
    val minerPublicKey: String,
    val transactionCount: Int,
    val founderAddress: String
)
