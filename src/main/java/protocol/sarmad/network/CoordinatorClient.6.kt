package protocol.sarmad.network

import kotlinx.serialization.Serializable

// Nested request and response data types exchanged with the coordinator.
class CoordinatorClient {

    /**
     * tipTimestamp and block have defaults, so payloads may omit them; a missing block decodes as
     * null.
     */
    @Serializable
    data class BlockReportRequest(
        val cycleId: Long,
        val producerAddress: String,
        val blockHash: String,
        val height: Long,
        val tipTimestamp: Long = 0,
        val block: BlockDto? = null,
    )

    /**
     * A missing tip or blocks field decodes to a default TipDto or an empty list.
     */
    @Serializable
    data class BlocksResponse(
        val tip: TipDto = TipDto(),
        val blocks: List<BlockDto> = emptyList(),
    )
}
