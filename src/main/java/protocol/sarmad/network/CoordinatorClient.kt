package protocol.sarmad.network

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import protocol.sarmad.core.ProtocolConstants

// HTTP client for the coordinator's /v1 endpoints: cycle, status, directory,
// coordinator and bootstrap data, heartbeats and block reports.
/**
 * Minimal HTTP client for the coordinator. Holds the block and sync-plan queries and the
 * broadcast post, close, vote and reply calls, which run their
 * requests on the IO dispatcher. The broadcast list and lookup, hunt proof, genesis and
 * reset calls are extensions (ListBroadcasts.kt, GetBroadcast.kt, ...) built on [json],
 * [getJson] and [open].
 */
class CoordinatorClient(baseUrl: String = ProtocolConstants.COORDINATOR_DIRECTORY_URLS.first()) {

    /**
     * Unknown keys are ignored so newer server fields don't break decoding. Defaults are encoded
     * so default-valued request fields are still sent.
     */
    internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Volatile so a URL set from one thread is seen by requests already running on the IO pool.
     * Each request reads the URL current at call time.
     */
    @Volatile
    internal var baseUrl: String = baseUrl

    fun getBaseUrl(): String = baseUrl

    fun setBaseUrl(url: String) {
        baseUrl = url
    }

    /**
     * Sends a heartbeat and returns the coordinator's cycle, or null if the reply can't be parsed.
     * A non-2xx reply throws with the server's "error" message, or "HTTP <code>" if there is none.
     */
    suspend fun heartbeat(req: HeartbeatRequest): CycleDto? = withContext(Dispatchers.IO) {
        val (code, body) = postJsonWithCode("/v1/heartbeat", json.encodeToString(req))
        if (code in 200..299) {
            // A 2xx reply with no body returns null rather than throwing.
            return@withContext body?.let {
                runCatching { json.decodeFromString(CycleDto.serializer(), it) }.getOrNull()
            }
        }
        val message = body?.let {
            // A non-JSON or non-object body, or a non-primitive "error", yields null here instead
            // of a parse exception.
            runCatching { json.parseToJsonElement(it).jsonObject["error"]?.jsonPrimitive?.content }.getOrNull()
        }
        // error throws IllegalStateException. For example, a 500 with {"error":""} throws "HTTP
        // 500".
        error(message.orEmpty().ifBlank { "HTTP $code" })
    }

    suspend fun getCycle(): CycleDto? = withContext(Dispatchers.IO) {
        val body = getJson("/v1/cycle") ?: return@withContext null
        runCatching {
            json.decodeFromString(CycleDto.serializer(), body)
        }.getOrNull()
    }

    suspend fun getStatus(): StatusDto? = withContext(Dispatchers.IO) {
        val body = getJson("/v1/status") ?: return@withContext null
        runCatching { json.decodeFromString(StatusDto.serializer(), body) }.getOrNull()
    }

    /** Raw release manifest JSON. */
    suspend fun getReleaseManifestRaw(): String? = withContext(Dispatchers.IO) {
        getJson("/v1/release/manifest")
    }

    /** Raw coordinator directory JSON. */
    suspend fun getDirectoryRaw(): String? = withContext(Dispatchers.IO) {
        getJson("/v1/directory")
    }

    /** Coordinator list, or null if it can't be fetched or parsed. */
    suspend fun getCoordinators(): CoordinatorsResponse? = withContext(Dispatchers.IO) {
        val body = getJson("/v1/coordinators") ?: return@withContext null
        runCatching { json.decodeFromString(CoordinatorsResponse.serializer(), body) }.getOrNull()
    }

    /** Bootstrap peer advertisements; empty if they can't be fetched or parsed. */
    suspend fun getBootstrapPeers(): List<BootstrapPeerDto> = withContext(Dispatchers.IO) {
        val body = getJson("/v1/bootstrap") ?: return@withContext emptyList()
        runCatching {
            json.decodeFromString(BootstrapDto.serializer(), body).peers
        }.getOrNull().orEmpty()
    }

    suspend fun reportBlock(req: BlockReportRequest): Boolean = withContext(Dispatchers.IO) {
        postJson("/v1/block-report", json.encodeToString(req)) != null
    }

    /**
     * Submit a block report and return the coordinator's cycle snapshot.
     *
     * On a non-2xx reply the parsed cycle is returned with [CycleDto.agreed] set to false.
     * Returns null when there is no body or it can't be parsed.
     */
    suspend fun reportBlockForCycle(req: BlockReportRequest): CycleDto? = withContext(Dispatchers.IO) {
        val (code, body) = postJsonWithCode("/v1/block-report", json.encodeToString(req))
        val parsed = body?.let { runCatching { json.decodeFromString(CycleDto.serializer(), it) }.getOrNull() }
        when {
            code in 200..299 -> parsed
            else -> parsed?.copy(agreed = false)
        }
    }

    /**
     * A null from getJson and a body that fails to decode both give null, so callers cannot tell a
     * failed request from a malformed response.
     */
    suspend fun getBlocks(fromHeight: Long, limit: Int = 100): BlocksResponse? = withContext(Dispatchers.IO) {
        val body = getJson("/v1/blocks?from=$fromHeight&limit=$limit") ?: return@withContext null
        runCatching { json.decodeFromString(BlocksResponse.serializer(), body) }.getOrNull()
    }

    suspend fun getSyncPlan(localHeight: Long, mode: String): SyncPlanDto? = withContext(Dispatchers.IO) {
        val body = getJson("/v1/sync-plan?localHeight=$localHeight&mode=$mode") ?: return@withContext null
        runCatching { json.decodeFromString(SyncPlanDto.serializer(), body) }.getOrNull()
    }

    /**
     * These write calls return Result instead of null, so whatever failure postBroadcastPath
     * reports reaches the caller.
     */
    suspend fun postBroadcast(body: Map<String, Any?>): Result<BroadcastPostDto> = withContext(Dispatchers.IO) {
        postBroadcastPath("/v1/broadcasts", body)
    }

    suspend fun closeBroadcast(id: String, body: Map<String, Any?>): Result<BroadcastPostDto> = withContext(Dispatchers.IO) {
        postBroadcastPath("/v1/broadcasts/$id/close", body)
    }

    suspend fun voteBroadcast(id: String, body: Map<String, Any?>): Result<BroadcastPostDto> = withContext(Dispatchers.IO) {
        postBroadcastPath("/v1/broadcasts/$id/vote", body)
    }

    suspend fun replyBroadcast(id: String, body: Map<String, Any?>): Result<BroadcastPostDto> = withContext(Dispatchers.IO) {
        postBroadcastPath("/v1/broadcasts/$id/reply", body)
    }

    /**
     * Posts [body] as a JSON object; succeeds with the server's `post` when it answers ok,
     * otherwise fails with the server's error or the HTTP status.
     */
    private fun postBroadcastPath(path: String, body: Map<String, Any?>): Result<BroadcastPostDto> {
        val obj = buildJsonObject {
            for ((k, v) in body) {
                put(
                    k,
                    when (v) {
                        // List elements are sent as strings, with a null element becoming "". Any
                        // other unsupported type is sent as its toString().
                        null -> JsonNull
                        is Boolean -> JsonPrimitive(v)
                        is Number -> JsonPrimitive(v)
                        is String -> JsonPrimitive(v)
                        is List<*> -> JsonArray(v.map { JsonPrimitive(it?.toString() ?: "") })
                        else -> JsonPrimitive(v.toString())
                    },
                )
            }
        }
        val (code, resp) = postJsonWithCode(path, json.encodeToString(obj))
        // A 2xx with a blank body skips parsing and fails as "HTTP <code>", not "failed".
        if (code in 200..299 && !resp.isNullOrBlank()) {
            val parsed = runCatching { json.decodeFromString<BroadcastOkResponse>(resp) }.getOrNull()
            val post = parsed?.post
            // A 2xx still fails unless it parses, has ok set and carries a non-null post.
            if (parsed == null || !parsed.ok || post == null) {
                val err = parsed?.error
                return Result.failure(IllegalStateException(if (err.isNullOrBlank()) "failed" else err))
            }
            return Result.success(post)
        }
        val err = resp?.let { runCatching { json.decodeFromString<BroadcastOkResponse>(it).error }.getOrNull() }
        return Result.failure(IllegalStateException(if (err.isNullOrBlank()) "HTTP $code" else err))
    }

    /**
     * Returns the raw gzip bytes undecompressed, or null on any non-2xx status or I/O error.
     */
    suspend fun downloadLatestSnapshotGzip(): ByteArray? = withContext(Dispatchers.IO) {
        val c = open("/v1/snapshot/latest", "GET") ?: return@withContext null
        try {
            if (c.responseCode in 200..299) {
                c.inputStream.use { it.readBytes() }
            } else {
                null
            }
        } catch (_: Exception) {
            null
        } finally {
            c.disconnect()
        }
    }

    fun parseChainSnapshotJson(text: String): ChainSnapshotDto? =
        runCatching { json.decodeFromString<ChainSnapshotDto>(text) }.getOrNull()

    suspend fun submitTx(tx: TransactionDto): Boolean = withContext(Dispatchers.IO) {
        val payload = json.encodeToString(TxSubmission(tx))
        postJson("/v1/tx", payload) != null
    }

    suspend fun getMempool(): List<TransactionDto> = withContext(Dispatchers.IO) {
        val raw = getJson("/v1/mempool") ?: return@withContext emptyList()
        // A body that does not decode gives an empty list, the same as an empty mempool.
        runCatching { json.decodeFromString<MempoolResponse>(raw).txs }.getOrDefault(emptyList())
    }

    internal fun getJson(path: String): String? {
        val c = open(path, "GET") ?: return null
        return try {
            if (c.responseCode in 200..299) {
                c.inputStream.bufferedReader().readText()
            } else {
                null
            }
        } catch (_: Exception) {
            null
        } finally {
            c.disconnect()
        }
    }

    private fun postJson(path: String, body: String): String? {
        val (code, out) = postJsonWithCode(path, body)
        // A 2xx whose body could not be read yields null, so callers treat it like a failed
        // request. An empty body ("") counts as success.
        return if (code in 200..299) out else {
            null
        }
    }

    /**
     * Returns HTTP status and best-effort body (including error JSON when status is 4xx/5xx);
     * status is 0 when the request could not be made.
     */
    private fun postJsonWithCode(path: String, body: String): Pair<Int, String?> {
        // Status 0 means no HTTP exchange happened: the URL was bad, the connection failed or the
        // write threw.
        val c = open(path, "POST") ?: return 0 to null
        return try {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { os ->
                os.write(body.toByteArray(Charsets.UTF_8))
            }
            val code = c.responseCode
            // Non-2xx replies are read from errorStream so the server's error JSON reaches the
            // caller. That stream can be null, giving a null body.
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val out = runCatching { stream?.bufferedReader()?.readText() }.getOrNull()
            code to out
        } catch (_: Exception) {
            0 to null
        } finally {
            c.disconnect()
        }
    }

    internal fun open(path: String, method: String): HttpURLConnection? {
        return try {
            val url = URL(baseUrl.trimEnd('/') + path)
            (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 8_000
                readTimeout = 8_000
                setRequestProperty("Accept", "application/json")
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Only address is required; absent peer fields decode as null.
     */
    @Serializable
    data class ActiveNodeDto(
        val address: String,
        val publicKey: String = "",
        val peerHost: String? = null,
        val peerPort: Int? = null
    )

    /**
     * Every field has a default, so an empty JSON object decodes.
     */
    @Serializable
    data class BlockDto(
        val height: Long = 0,
        val hash: String = "",
        val header: BlockHeaderDto = BlockHeaderDto(),
        val transactions: List<TransactionDto> = emptyList()
    )

    // ── Models ────────────────────────────────────────────────────────

    @Serializable
    data class MiningTemplate(
        val blockId: String,
        val expiresAt: Long,
        val block: BlockHeaderDto
    )

    /**
     * Every field has a default, so a header missing any key still decodes: numbers become zero,
     * strings empty, version 2.
     */
    @Serializable
    data class BlockHeaderDto(
        val version: Int = 2,
        val previousBlockHash: String = "",
        val networkTime: Long = 0,
        val timestamp: Long = 0,
        val merkleRoot: String = "",
        val difficultyTarget: String = "",
        val nonce: Long = 0,
        val minerPublicKey: String = "",
        val transactionCount: Int = 0,
        val founderAddress: String = ""
    )

    @Serializable
    data class BalanceResponse(
        val address: String,
        val balance: Long,
        val free: Long,
        val locked: Long,
        val reputation: Long,
        val accountType: String,
        val nonce: Long
    )

    @Serializable
    data class TxReceipt(
        val txHash: String,
        val accepted: Boolean,
        val heightOrPos: Long?
    )

    @Serializable
    data class FeeItem(
        val poolKey: String,
        val bucketId: String,
        val amount: Long,
        val createdAt: Long,
        val sourceType: String
    )

    /**
     * An absent fees key decodes as an empty list instead of failing.
     */
    @Serializable
    data class FeeHistoryResponse(val address: String, val fees: List<FeeItem> = emptyList())

    @Serializable
    data class RelayDutyStatus(
        val address: String,
        val isActiveRelay: Boolean,
        val epochRelay: String,
        val nextEpochRelay: String
    )

    // Nested request and response data types exchanged with the coordinator.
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

    /** Wire types exchanged with the coordinator. */
    @Serializable
    data class BootstrapDto(
        val peers: List<BootstrapPeerDto> = emptyList()
    )

    /**
     * Decoding fails without host or port; a missing peerId decodes as empty.
     */
    @Serializable
    data class BootstrapPeerDto(
        val host: String,
        val port: Int,
        val peerId: String = ""
    )

    /**
     * Missing posts decode as an empty list.
     */
    @Serializable
    data class BroadcastListResponse(
        val posts: List<BroadcastPostDto> = emptyList()
    )

    // ─────────────────────────────────────────────
    // Serializable response wrappers
    // ─────────────────────────────────────────────

    @Serializable
    data class BroadcastOkResponse(
        val ok: Boolean = false,
        val post: BroadcastPostDto? = null,
        val error: String = ""
    )

    /**
     * Unlike BroadcastOkResponse, ok defaults to true here, so a reply without it decodes as
     * success.
     */
    @Serializable
    data class BroadcastOneResponse(
        val post: BroadcastPostDto? = null,
        val ok: Boolean = true,
        val error: String = ""
    )

    /**
     * Every field has a default, so absent keys decode without error; nullable fields stay null,
     * keeping "not sent" apart from zero or empty.
     */
    // A broadcast post with its options, the caller's own vote or reply, and the results if visible.
    @Serializable
    data class BroadcastPostDto(
        val id: String = "",
        val type: String = "",
        val title: String = "",
        val body: String = "",
        val createdAt: Long = 0L,
        val options: List<String> = emptyList(),
        val allowFreeText: Boolean = false,
        val resultsVisibility: String = "public",
        val closed: Boolean = false,
        val myVoteOptionIndex: Int? = null,
        val myReplyText: String? = null,
        val myReplyOptionIndex: Int? = null,
        val tally: Map<String, Int>? = null,
        val voteCount: Int? = null,
        val replies: List<BroadcastReplyDto>? = null
    )

    /**
     * Every DTO field has a default, so kotlinx decoding tolerates omitted fields.
     */
    // A reply to a broadcast post: free text and/or the chosen option index.
    @Serializable
    data class BroadcastReplyDto(
        val address: String = "",
        val text: String = "",
        val optionIndex: Int? = null,
        val at: Long = 0L,
    )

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

    // One coordinator entry; every field falls back to its default when absent.
    @Serializable
    data class CoordinatorEntryDto(
        val id: String = "",
        val address: String = "",
        val publicKey: String = "",
        val baseUrl: String = "",
        val activeCount: Int = 0,
        val relayHeight: Long = 0L,
        val version: String = "",
        val lastSeenMs: Long = 0L,
    )

    /**
     * Holds the serializable shapes of coordinator replies. Unlike CoordinatorsResponse, CycleDto
     * fails to decode without cycleId, seed and activeNodes, because those fields have no defaults.
     */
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
        val error: String = "",
        // False when the coordinator refused the block report (see reportBlockForCycle).
        val agreed: Boolean = true
    )

    @Serializable data class GenesisRequest(val genesisTimestamp: Long)

    /**
     * Holds the heartbeat wire format. Every field except address and publicKey has a default, so
     * kotlinx.serialization can decode a heartbeat that leaves those fields out.
     */
    /** Heartbeat message sent to the coordinator. */
    @Serializable
    data class HeartbeatRequest(
        val address: String,
        val publicKey: String,
        val peerHost: String? = null,
        val peerPort: Int? = null,
        val chainHeight: Long = 0L,
        val tipHash: String = "",
        val tipTimestamp: Long = 0L,
        /** Whether this node is producing; defaulted to true on the wire. */
        val producingEnabled: Boolean = true,
        // Client version reported by the app.
        val clientVersion: String = "",
        // Platform identifier.
        val platform: String = "",
        // Client wall-clock ms at send time.
        val timestampMs: Long = 0L,
        // Build attestation token; empty when none is supplied.
        val buildAttestation: String = "",
        val signature: String = "",
    )

    /**
     * Holds response shapes; every field has a default, so absent JSON keys still decode.
     */
    /** Mempool response. */
    @Serializable
    data class MempoolResponse(
        val txs: List<TransactionDto> = emptyList()
    )

    /** Hunt proof. */
    @Serializable
    data class HuntProofDto(
        val bound: Boolean = false,
        val hunting: Boolean = false,
        val window: Long = 0L,
        val hmac: String = "",
        val driverState: String = ""
    )

    /**
     * Every field is optional when decoding. An account with no address or key decodes with empty
     * strings, and an account with no inviter decodes with a null inviterAddress.
     */
    @Serializable
    data class SnapshotAccountDto(
        val address: String = "",
        val balance: Long = 0L,
        val nonce: Long = 0L,
        val publicKeyHex: String = "",
        val inviterAddress: String? = null,
    )

    /**
     * Every SnapshotStateDto field has a default, so kotlinx.serialization can decode a snapshot that
     * omits any field: missing maps and lists become empty, counters 0 and flags false.
     * lastMaterializedStakingPeriod alone defaults to -1, which keeps a missing value distinct from a
     * real period 0. State for an address is split across parallel String-keyed maps, and nothing here
     * makes their key sets match, so a key may be present in one map and absent from another.
     */
    // Serializable snapshot of the coordinator state: account, staking, activity, coordinator,
    // inviter and producer ledgers. Absent fields fall back to their defaults.
    @Serializable
    data class SnapshotStateDto(
        val accounts: List<SnapshotAccountDto> = emptyList(),
        val contractBalances: Map<String, Long> = emptyMap(),
        // ── Staking ─────────────────────────────────────────────────────
        val stakingShares: Map<String, Long> = emptyMap(),
        val stakingPaidMonths: Map<String, Int> = emptyMap(),
        val lastStakingPaidMonth: Map<String, Long> = emptyMap(),
        val stakeMatured: Map<String, Boolean> = emptyMap(),
        val maturedStakingSharesTotal: Long = 0L,
        val lastStakingClaimMonth: Map<String, Long> = emptyMap(),
        val stakingClaimedTotal: Map<String, Long> = emptyMap(),
        val stakingRewardPeriod: Map<String, Long> = emptyMap(),
        val stakingRewardClaimable: Map<String, Long> = emptyMap(),
        val stakingRewardClaimableAt: Map<String, Long> = emptyMap(),
        val lastMaterializedStakingPeriod: Long = -1L,
        val trackedStakingAddresses: List<String> = emptyList(),
        // ── Mining / activity ledger ────────────────────────────────────
        val activityPoints: Map<String, Long> = emptyMap(),
        val activityPointsUpdatedAt: Map<String, Long> = emptyMap(),
        val activityRewardsEarnedTotal: Map<String, Long> = emptyMap(),
        val lastActivityHeartbeatDay: Map<String, Long> = emptyMap(),
        val activityMinutes: Map<String, Long> = emptyMap(),
        val activityLastHeartbeatTs: Map<String, Long> = emptyMap(),
        val activityEpochStart: Long = 0L,
        val activityClaimable: Map<String, Long> = emptyMap(),
        val activityClaimableAt: Map<String, Long> = emptyMap(),
        // ── Coordinator ─────────────────────────────────────────────────
        val coordPoints: Map<String, Long> = emptyMap(),
        val coordPointsUpdatedAt: Map<String, Long> = emptyMap(),
        val lastCoordHeartbeatDay: Map<String, Long> = emptyMap(),
        val coordRewardsEarnedTotal: Map<String, Long> = emptyMap(),
        val lastMinedAt: Map<String, Long> = emptyMap(),
        val lastMinedHeight: Map<String, Long> = emptyMap(),
        val arscBlockEpoch: Boolean = false,
        // ── Inviter referrals ───────────────────────────────────────────
        val inviterClaimable: Map<String, Long> = emptyMap(),
        val inviterClaimableUpdatedAt: Map<String, Long> = emptyMap(),
        val inviterDailyAccrued: Map<String, Long> = emptyMap(),
        val inviterRewardsEarnedTotal: Map<String, Long> = emptyMap(),
        val inviteeCount: Map<String, Int> = emptyMap(),
        // ── Producer registry ───────────────────────────────────────────
        val producerBondLocked: Map<String, Long> = emptyMap(),
        val producerUnbondAt: Map<String, Long> = emptyMap(),
        val producerJoined: List<String> = emptyList(),
        val producerParked: List<String> = emptyList(),
        // ── Shared ──────────────────────────────────────────────────────
        val trackedRewardAddresses: List<String> = emptyList(),
    )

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

    /**
     * Defaults likewise let a tip decode with keys missing.
     */
    @Serializable
    data class TipDto(
        val height: Long = 0,
        val hash: String = "",
        val timestamp: Long = 0
    )

    /**
     * Holds the wire types for coordinator calls. Because every transaction field has a default,
     * kotlinx.serialization can decode payloads that leave any field out.
     */
    // Signed transaction as exchanged with the coordinator; every field has a default.
    @Serializable
    data class TransactionDto(
        val fromAddress: String = "",
        val toAddress: String = "",
        val amount: Long = 0L,
        val gasFee: Long = 0L,
        val timestamp: Long = 0L,
        val signature: String = "",
        val signerPublicKey: String = "",
        val payloadHex: String = "",
        val inviterAddress: String? = null,
        val txHash: String = ""
    )

    // Request body wrapping a single transaction for submission.
    @Serializable
    data class TxSubmission(
        val tx: TransactionDto
    )
}
