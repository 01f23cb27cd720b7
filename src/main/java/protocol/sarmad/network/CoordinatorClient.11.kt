package protocol.sarmad.network

import kotlinx.serialization.Serializable

object CoordinatorClient {

    /**
     * Every field has a default, so payloads missing any field still decode, taking these values.
     */
    @Serializable
    data class ChainSnapshotDto(
        val version: Int = 1,
        val height: Long = 0L,
        val tipHash: String = "",
        val tipTimestamp: Long = 0L,
        val tipBlock: BlockDto? = null,
        val interval: Long = 33_333L,
        val createdAtMs: Long = 0L,
        val srmdDecimals: Int = 0,
        val state: SnapshotStateDto = SnapshotStateDto(),
        val signature: String = "",
    )
}
