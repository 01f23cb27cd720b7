package protocol.sarmad.network

import kotlinx.serialization.Serializable

class CoordinatorClient {

    /**
     * Every field has a default, so kotlinx.serialization treats each key as optional and a
     * partial status reply still decodes. Missing numbers read as 0, strings as empty and lists as
     * empty, so a real zero cannot be told from an absent key; only genesisTimestamp, leaderUrl
     * and selfUrl use null for that. A reply without isLeader reads as leader.
     */
    @Serializable
    data class StatusDto(
        val chainHeight: Long = 0L,
        val activeCount: Int = 0,
        val secondsToNextSlot: Long = 0L,
        val blockTimeSeconds: Int = 33,
        /** Epoch numeric id. */
        val cycleId: Long = 0L,
        val genesisEpochSeconds: Long = 0L,
        /** Unix detik timestamp genesis (asal); null kalau tidak diset. */
        val genesisTimestamp: Long? = null,
        /** Hash tip chain. */
        val tipHash: String = "",
        /** Timestamp tip chain. */
        val tipTimestamp: Long = 0L,
        /** Versi server saat ini. */
        val version: String = "",
        /** URL download APK terbaru. */
        val apkDownloadUrl: String = "",
        /** URL download EXE Windows terbaru. */
        val exeDownloadUrl: String = "",
        /** True kalau server jalan cluster mode. */
        val clusterEnabled: Boolean = false,
        /** Daftar peer URL. */
        val clusterPeers: List<String> = emptyList(),
        /** True kalau server ini leader (atau standalone). Follower echo false. */
        val isLeader: Boolean = true,
        /** URL leader saat ini kalau server follower; null kalau self. */
        val leaderUrl: String? = null,
        /** Monotonic counter — naik tiap leadership change. */
        val leaderEpoch: Long = 0L,
        /** Tx antre di proposal queue. */
        val queueLength: Int = 0,
        /** URL server ini sendiri. */
        val selfUrl: String? = null,
        /** Id per-VPS operator. Kosong kalau server belum set identity. */
        val vpsId: String = "",
        /** Snapshot interval N dari server policy. */
        val snapshotInterval: Long = 33333L,
        /** Snapshot retain K dari server policy. */
        val snapshotRetain: Int = 33,
        /** Highest snapshot height server saat ini (0 kalau belum ada). */
        val latestSnapshotHeight: Long = 0L,
        val latestSnapshotBytes: Long = 0L,
        val snapshotReady: Boolean = false,
        /** Count broadcast saat ini. */
        val broadcastCount: Int = 0,
        val latestBroadcastAt: Long = 0L
    )
}
