package protocol.sarmad.network

import kotlinx.serialization.Serializable

/**
 * Holds the serializable shapes of coordinator replies. Unlike CoordinatorsResponse, CycleDto
 * fails to decode without cycleId, seed and activeNodes, because those fields have no defaults.
 */
class CoordinatorClient {

    /**
     * Every field has a default, so an empty JSON object decodes to no coordinators, directory
     * true, a null genesisTimestamp and genesisEpochSeconds 0.
     */
    @Serializable
    data class CoordinatorsResponse(
        val coordinators: List<CoordinatorEntryDto> = emptyList(),
        val directory: Boolean = true,
        val genesisTimestamp: Long? = null,
        val genesisEpochSeconds: Long = 0
    )

    // Producer order for one rotation cycle, as published by a coordinator.
    @Serializable
    data class CycleDto(
        val cycleId: Long,
        val seed: String,
        val activeNodes: List<ActiveNodeDto>,
        val completed: List<String> = emptyList(),
        val cursor: Int = 0,
        val currentProducer: String = "",
        val nextProducer: String = "",
        val blockTimeSeconds: Int = 33,
        val chainHeight: Long = 0,
        val activeCount: Int = 0,
        val secondsToNextSlot: Long = 0,
        // The epoch (ms) the current slot opened, the producer's absolute
        // deadline (epoch ms), and the epoch seconds the slot rhythm anchors to.
        val slotOpenedAtMs: Long = 0,
        val slotDeadlineEpochMs: Long = 0,
        val genesisEpochSeconds: Long = 0,
        // Chain start (epoch ms), or null when not reported.
        val genesisTimestamp: Long? = null,
        // Producers excluded from this cycle.
        val parkedProducers: List<String> = emptyList(),
        // Whether this coordinator stored the block for this cycle; null when
        // the coordinator did not report it.
        val blockStored: Boolean? = null,
        val error: String = ""
    )

}
