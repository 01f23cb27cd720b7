package protocol.sarmad.network

import kotlinx.serialization.Serializable

object CoordinatorClient {

    // ── Models ────────────────────────────────────────────────────────

    @Serializable
    data class MiningTemplate(
        val blockId: String,
        val expiresAt: Long,
        val block: BlockHeaderDto
    )

    /**
     * Every field has a default, so a header missing any key still decodes: numbers become zero,
     * strings empty, version 2.
     */
    @Serializable
    data class BlockHeaderDto(
        val version: Int = 2,
        val previousBlockHash: String = "",
        val networkTime: Long = 0,
        val timestamp: Long = 0,
        val merkleRoot: String = "",
        val difficultyTarget: String = "",
        val nonce: Long = 0,
        val minerPublicKey: String = "",
        val transactionCount: Int = 0,
        val founderAddress: String = ""
    )

    @Serializable
    data class BalanceResponse(
        val address: String,
        val balance: Long,
        val free: Long,
        val locked: Long,
        val reputation: Long,
        val accountType: String,
        val nonce: Long
    )

    @Serializable
    data class TxReceipt(
        val txHash: String,
        val accepted: Boolean,
        val heightOrPos: Long?
    )

    @Serializable
    data class FeeItem(
        val poolKey: String,
        val bucketId: String,
        val amount: Long,
        val createdAt: Long,
        val sourceType: String
    )

    /**
     * An absent fees key decodes as an empty list instead of failing.
     */
    @Serializable
    data class FeeHistoryResponse(val address: String, val fees: List<FeeItem> = emptyList())

    @Serializable
    data class RelayDutyStatus(
        val address: String,
        val isActiveRelay: Boolean,
        val epochRelay: String,
        val nextEpochRelay: String
    )

}
