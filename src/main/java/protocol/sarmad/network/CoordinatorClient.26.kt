package protocol.sarmad.network

import kotlinx.serialization.Serializable

/**
 * Wire types for coordinator responses. coordinatorUrl is a plain constructor parameter, not a
 * stored property, so only initializers can read it.
 */
class CoordinatorClient(coordinatorUrl: String) {

    /** Coordinator status response; every field is optional on the wire. */
    @Serializable
    data class StatusDto(
        val chainHeight: Long = 0,
        val activeCount: Int = 0,
        val secondsToNextSlot: Long = 0,
        val blockTimeSeconds: Int = 0,
        val cycleId: Long = 0,
        val genesisEpochSeconds: Long = 0,
        val genesisTimestamp: Long? = null,
        val tipHash: String = "",
        val tipTimestamp: Long = 0,
        val version: String = "",
        val apkDownloadUrl: String = "",
        val exeDownloadUrl: String = "",
        val clusterEnabled: Boolean = false,
        val clusterPeers: List<String> = emptyList(),
        val isLeader: Boolean = true,
        val leaderUrl: String? = null,
        val leaderEpoch: Long = 0,
        val queueLength: Int = 0,
        val selfUrl: String? = null,
        val vpsId: String = "",
        val snapshotInterval: Long = 0,
        val snapshotRetain: Int = 0,
        val latestSnapshotHeight: Long = 0,
        val latestSnapshotBytes: Long = 0,
        val snapshotReady: Boolean = false,
        val broadcastCount: Int = 0,
        val latestBroadcastAt: Long = 0
    )

    /**
     * Sync plan response. Absent fields take these defaults, so an empty object decodes as an
     * available "full" sync with nothing to download. snapshotHeight stays null unless the
     * coordinator sends it.
     */
    @Serializable
    data class SyncPlanDto(
        val mode: String = "full",
        val available: Boolean = true,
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

}
