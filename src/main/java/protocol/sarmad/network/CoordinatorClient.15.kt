package protocol.sarmad.network

import kotlinx.serialization.Serializable

class CoordinatorClient {

    /**
     * Only cycleId, seed and activeNodes must be present when decoding; every other field falls
     * back to its default. genesisTimestamp and blockStored stay null when absent, so "not
     * reported" differs from zero or false.
     */
    @Serializable
    data class CycleDto(
        val cycleId: Long,
        val seed: String,
        val activeNodes: List<String>,
        val completed: List<String> = emptyList(),
        val cursor: Int = 0,
        val currentProducer: String = "",
        val nextProducer: String = "",
        val blockTimeSeconds: Int = 0,
        val chainHeight: Long = 0,
        val activeCount: Int = 0,
        val secondsToNextSlot: Long = 0,
        val slotOpenedAtMs: Long = 0,
        val slotDeadlineEpochMs: Long = 0,
        val genesisEpochSeconds: Long = 0,
        val genesisTimestamp: Long? = null,
        val parkedProducers: List<String> = emptyList(),
        val blockStored: Boolean? = null,
        val error: String = "",
    )

    @Serializable data class GenesisRequest(val genesisTimestamp: Long)

    /**
     * Only address and publicKey are required; every other field takes its default when omitted.
     */
    @Serializable
    data class HeartbeatRequest(
        val address: String,
        val publicKey: String,
        val peerHost: String? = null,
        val peerPort: Int? = null,
        val chainHeight: Long = 0,
        val tipHash: String = "",
        val tipTimestamp: Long = 0,
        val producingEnabled: Boolean = true,
        val clientVersion: String = "",
        val platform: String = "",
        val timestampMs: Long = 0,
        val buildAttestation: String = "",
        val signature: String = "",
    )
}
