package protocol.sarmad.network

import kotlinx.serialization.Serializable

/**
 * Holds the shapes of coordinator replies. Every CycleDto field except cycleId, seed and
 * activeNodes has a default, so kotlinx.serialization still decodes replies that omit them.
 */
class CoordinatorClient {
    // State of one cycle as reported by the coordinator.
    @Serializable data class CycleDto(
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
        val slotOpenedAtMs: Long = 0,
        val slotDeadlineEpochMs: Long = 0,
        val genesisEpochSeconds: Long = 0,
        val genesisTimestamp: Long? = null,
        val parkedProducers: List<String> = emptyList(),
        val blockStored: Boolean? = null,
        /** Server-reported problem with the cycle, or empty when there is none. */
        val error: String = ""
    )

}
