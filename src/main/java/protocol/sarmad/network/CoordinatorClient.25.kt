package protocol.sarmad.network

import kotlinx.serialization.Serializable

/**
 * StatusDto declares no default values, so under default Json settings kotlinx.serialization
 * rejects a payload missing any field. The nullable fields must still be present, though they may
 * be null.
 */
class CoordinatorClient {

    // Status reported by the coordinator: chain tip, slot timing, cluster and snapshot state.
    @Serializable
    data class StatusDto(
        val chainHeight: Long,
        val activeCount: Int,
        val secondsToNextSlot: Long,
        val blockTimeSeconds: Int,
        val cycleId: Long,
        val genesisEpochSeconds: Long,
        val genesisTimestamp: Long?,
        val tipHash: String,
        val tipTimestamp: Long,
        val version: String,
        val apkDownloadUrl: String,
        val exeDownloadUrl: String,
        val clusterEnabled: Boolean,
        val clusterPeers: List<String>,
        val isLeader: Boolean,
        val leaderUrl: String?,
        val leaderEpoch: Long,
        val queueLength: Int,
        val selfUrl: String?,
        val vpsId: String,
        val snapshotInterval: Long,
        val snapshotRetain: Int,
        val latestSnapshotHeight: Long,
        val latestSnapshotBytes: Long,
        val snapshotReady: Boolean,
        val broadcastCount: Int,
        val latestBroadcastAt: Long,
    )

}
