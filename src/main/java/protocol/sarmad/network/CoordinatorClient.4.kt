package protocol.sarmad.network

import kotlinx.serialization.Serializable

class CoordinatorClient {
    /**
     * Only address is required; absent peer fields decode as null.
     */
    @Serializable
    data class ActiveNodeDto(
        val address: String,
        val publicKey: String = "",
        val peerHost: String? = null,
        val peerPort: Int? = null
    )

    /**
     * Every field has a default, so an empty JSON object decodes.
     */
    @Serializable
    data class BlockDto(
        val height: Long = 0,
        val hash: String = "",
        val header: BlockHeaderDto = BlockHeaderDto(),
        val transactions: List<TransactionDto> = emptyList()
    )

}
