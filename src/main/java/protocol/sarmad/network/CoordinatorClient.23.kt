package protocol.sarmad.network

import kotlinx.serialization.Serializable

class CoordinatorClient {

    /**
     * Fields without defaults must appear when decoding; genesisTimestamp, tipHash and
     * tipTimestamp fall back to defaults when absent.
     */
    @Serializable
    data class StatusDto(
        val chainHeight: Long,
        val activeCount: Int,
        val secondsToNextSlot: Long,
        val blockTimeSeconds: Int,
        val cycleId: Long,
        val genesisEpochSeconds: Long,
        val genesisTimestamp: Long? = null,
        val tipHash: String = "GENESIS",
        val tipTimestamp: Long = 0,
        val version: String,
        val apkDownloadUrl: String,
        val exeDownloadUrl: String,
        val clusterEnabled: Boolean
    )

}
