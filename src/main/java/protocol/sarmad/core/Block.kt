/*
 * A serializable block made of a header and its transactions. Its hash covers only the header
 * text, so transactions change a block's identity only through the header's merkle root and count.
 */
package protocol.sarmad.core

import kotlinx.serialization.Serializable

@Serializable
data class Block(
    val header: BlockHeader,
    val transactions: List<Transaction>
) {
    /**
     * SHA3-256 hex of the header fields joined with '|'. Transactions enter only through the
     * merkle root.
     */
    fun blockHash(): String {
        val h = header
        val text = "${h.version}|${h.previousBlockHash}|${h.networkTime}|${h.timestamp}|${h.merkleRoot}|" +
            "${h.difficultyTarget}|${h.nonce}|${h.minerPublicKey}|${h.transactionCount}|${h.founderAddress}"
        return HashUtils.sha3_256Hex(text.toByteArray(Charsets.UTF_8))
    }
}
