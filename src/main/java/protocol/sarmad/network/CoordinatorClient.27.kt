package protocol.sarmad.network

import kotlinx.serialization.Serializable

class CoordinatorClient {
    /**
     * Every field has a default, so decoding accepts replies that omit keys; snapshotHeight alone
     * defaults to null, not zero.
     */
    @Serializable
    data class SyncPlanDto(
        val mode: String = "",
        val available: Boolean = false,
        val localHeight: Long = 0,
        val tipHeight: Long = 0,
        val snapshotHeight: Long? = null,
        val blocksToDownload: Long = 0,
        val estimatedDownloadBytes: Long = 0,
        val estimatedDiskBytes: Long = 0,
        val snapshotBytes: Long = 0,
        val replacesLocalHistory: Boolean = false,
        val snapshotAvailable: Boolean = false,
        val summary: String = ""
    )

    /**
     * Defaults likewise let a tip decode with keys missing.
     */
    @Serializable
    data class TipDto(
        val height: Long = 0,
        val hash: String = "",
        val timestamp: Long = 0
    )
}
