/*
 * Checks that a block is a valid child of the given tip, in a fixed order, and stops at the first
 * failure. The block must link to the tip and carry a later timestamp. Its header count and merkle
 * root must match its transactions, and it must fit the size limit for the validator's height.
 * Every transaction must be signed by a key that maps to its own sender address. Only the first
 * failed rule is reported, as the reason text. The height is used only to look up the size limit.
 */
package protocol.sarmad.consensus

import protocol.sarmad.core.AddressUtils
import protocol.sarmad.core.Block
import protocol.sarmad.core.MerkleTree
import protocol.sarmad.core.ProtocolConstants
import protocol.sarmad.core.SignatureVerifier

/**
 * Checks that a block at [height] is a well-formed child of the tip. Proof of work and the
 * producer turn are checked elsewhere (ProofOfWorkValidator, ProducerValidator).
 */
class BlockValidator(private val height: Long) {

    data class ValidationResult(
        val valid: Boolean,
        val reason: String? = null
    )

    fun validate(block: Block, tip: Block): ValidationResult {
        val header = block.header
        if (header.previousBlockHash != tip.blockHash()) {
            return ValidationResult(false, "Previous hash does not match the tip")
        }
        if (header.timestamp <= tip.header.timestamp) {
            return ValidationResult(false, "Timestamp not after the tip")
        }
        if (header.transactionCount != block.transactions.size) {
            return ValidationResult(false, "Transaction count ${header.transactionCount} != ${block.transactions.size}")
        }
        if (header.merkleRoot != MerkleTree.computeRoot(block.transactions.map { it.txHash() })) {
            return ValidationResult(false, "Merkle root does not match the transactions")
        }
        /**
         * Summed as Long so that many large transactions cannot overflow before the compare with
         * the Int limit.
         */
        val size = block.transactions.sumOf { it.sizeBytes().toLong() }
        if (size > ProtocolConstants.getBlockSizeLimit(height)) {
            return ValidationResult(false, "Block size $size exceeds the limit")
        }
        for (tx in block.transactions) {
            // The signer key must be the sender's and must have signed the transaction.
            val signer = try {
                AddressUtils.publicKeyToAddress(hexToBytes(tx.signerPublicKey))
            } catch (_: Exception) {
                null
            }
            if (signer != tx.fromAddress) {
                return ValidationResult(false, "Signer key does not match sender of ${tx.txHash()}")
            }
            if (!SignatureVerifier.verify(tx.toBytesForSigning(), tx.signature, tx.signerPublicKey)) {
                return ValidationResult(false, "Bad signature on ${tx.txHash()}")
            }
        }
        return ValidationResult(true)
    }

    private fun hexToBytes(hex: String): ByteArray =
        hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
