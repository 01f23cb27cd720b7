/*
 * Coordinator stand-in. This is NOT the Sarmad coordinator: the real coordinator is a server that
 * commands the nodes and is not part of this project. This is a plain, single-process HTTP server
 * on 127.0.0.1 that answers the /v1 paths CoordinatorClient (and its extension files) call, with the
 * JSON shapes of CoordinatorClient's DTOs, from in-memory state built only from what it is sent:
 * heartbeats (the cycle rotates the producer over the nodes that heartbeat, and opens the next cycle
 * once every active producer has had its turn), reported blocks (kept and served back by height),
 * posted transactions (the mempool) and broadcasts. The network's genesis time is the stand-in's
 * start time unless a founder posts another. Nothing is kept across restarts. Its release manifest
 * and snapshots carry no valid signature; a snapshot's state is the chain's state at its tip, made
 * with the project's StateProcessor from the held blocks. Its reset paths refuse without the token
 * it was started with.
 *
 * Start:  mvn -q compile exec:java -Dexec.mainClass=coordinator.CoordinatorStandIn -Dexec.arguments=PORT,TOKEN
 * In-process (tests): CoordinatorStandIn.start(0, "token") returns the running HttpServer; stop(0) ends it.
 */
package coordinator

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.TreeMap
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import protocol.sarmad.consensus.ProducerScheduler
import protocol.sarmad.core.BlockTimeSchedule
import protocol.sarmad.core.SarmadAmount
import protocol.sarmad.network.CoordinatorClient
import protocol.sarmad.network.RelayBlockCodec
import protocol.sarmad.state.AccountStateDatabase
import protocol.sarmad.state.StateProcessor

object CoordinatorStandIn {

    @JvmStatic
    fun main(args: Array<String>) {
        val port = args.getOrNull(0)?.toIntOrNull()
            ?: error("usage: CoordinatorStandIn PORT RESET_TOKEN")
        val server = start(port, args.getOrNull(1).orEmpty())
        println("coordinator stand-in on http://127.0.0.1:${server.address.port}")
        // The server runs on its own threads; keep this one until the process is stopped.
        Thread.currentThread().join()
    }

    /** Starts a stand-in on 127.0.0.1:[port] (0 picks a free port); a blank [resetToken] disables the reset paths. */
    fun start(port: Int, resetToken: String): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val standIn = StandIn(resetToken)
        server.createContext("/") { ex -> standIn.handle(ex) }
        server.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "coordinator-stand-in").apply { isDaemon = true } }
        server.start()
        return server
    }
}

/** The in-memory coordinator; every handler runs under this object's lock. */
private class StandIn(private val resetToken: String) {

    private class Reply(val code: Int, val body: ByteArray, val type: String = "application/json")

    private class Node(var hb: CoordinatorClient.HeartbeatRequest, var lastSeenMs: Long)

    private class Post(
        val id: String,
        val author: String,
        val type: String,
        val title: String,
        val body: String,
        val createdAt: Long,
        val options: List<String>,
        val allowFreeText: Boolean,
        val resultsVisibility: String,
    ) {
        var closed = false
        val votes = LinkedHashMap<String, Int>()
        val replies = mutableListOf<CoordinatorClient.BroadcastReplyDto>()
    }

    /** The settings CoordinatorClient decodes with. */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val startedAtMs = System.currentTimeMillis()
    private val huntKey = ByteArray(32).also { SecureRandom().nextBytes(it) }

    private val blocks = TreeMap<Long, CoordinatorClient.BlockDto>()
    private val chainTxHashes = HashSet<String>()
    private val mempool = LinkedHashMap<String, CoordinatorClient.TransactionDto>()
    private val nodes = TreeMap<String, Node>()
    private val posts = LinkedHashMap<String, Post>()
    private var postSeq = 0L
    /** The network's genesis time in Unix seconds. */
    private var genesisTimestamp = startedAtMs / 1000
    private var cycleId = 1L
    private var seed = sha3Hex("cycle:1:")
    private val completed = LinkedHashSet<String>()
    private var stateCache: Pair<String, CoordinatorClient.SnapshotStateDto>? = null

    fun handle(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            synchronized(this) { route(ex, body) }
        } catch (e: Exception) {
            refuse(400, e.message ?: e.toString())
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
        ex.close()
    }

    private fun route(ex: HttpExchange, body: String): Reply {
        val path = ex.requestURI.path.trimEnd('/')
        val q = query(ex.requestURI.rawQuery)
        val get = ex.requestMethod == "GET"
        val now = System.currentTimeMillis()
        val self = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${ex.localAddress.port}")
        val token = ex.requestHeaders.getFirst("X-Sarmad-Reset-Token") ?: q["t"]
        val parts = path.split('/')
        return when {
            get && path == "/v1/status" -> ok(CoordinatorClient.StatusDto.serializer(), status(now, self))
            get && path == "/v1/cycle" -> ok(CoordinatorClient.CycleDto.serializer(), cycle(now))
            !get && path == "/v1/heartbeat" -> heartbeat(body, now)
            !get && path == "/v1/block-report" -> blockReport(body, now)
            get && path == "/v1/blocks" -> ok(CoordinatorClient.BlocksResponse.serializer(), blocksFrom(q))
            get && path == "/v1/sync-plan" -> ok(CoordinatorClient.SyncPlanDto.serializer(), syncPlan(q))
            get && path == "/v1/snapshot/latest" ->
                snapshotGzip(now)?.let { Reply(200, it, "application/gzip") } ?: refuse(404, "no blocks reported yet")
            !get && path == "/v1/tx" -> submitTx(body)
            get && path == "/v1/mempool" ->
                ok(CoordinatorClient.MempoolResponse.serializer(), CoordinatorClient.MempoolResponse(txs = mempool.values.toList()))
            get && path == "/v1/coordinators" -> ok(CoordinatorClient.CoordinatorsResponse.serializer(), coordinators(now, self))
            get && path == "/v1/directory" -> Reply(200, directory(self).toString().toByteArray())
            get && path == "/v1/bootstrap" -> ok(CoordinatorClient.BootstrapDto.serializer(), bootstrap(now))
            get && path == "/v1/release/manifest" -> Reply(200, releaseManifest().toString().toByteArray())
            get && path == "/v1/sarfees/hunt-proof" -> ok(CoordinatorClient.HuntProofDto.serializer(), huntProof(q["address"].orEmpty(), now))
            !get && path == "/v1/genesis" -> genesis(body, token)
            !get && (path == "/v1/dev/reset" || path == "/v1/reset") -> reset(token)
            get && path == "/v1/broadcasts" -> ok(
                CoordinatorClient.BroadcastListResponse.serializer(),
                CoordinatorClient.BroadcastListResponse(posts.values.reversed().map { view(it, q["address"].orEmpty()) }),
            )
            get && parts.size == 4 && parts[2] == "broadcasts" -> posts[parts[3]]
                ?.let { ok(CoordinatorClient.BroadcastOneResponse.serializer(), CoordinatorClient.BroadcastOneResponse(post = view(it, q["address"].orEmpty()))) }
                ?: refuse(404, "no such broadcast")
            !get && path == "/v1/broadcasts" -> postBroadcast(obj(body), now)
            !get && parts.size == 5 && parts[2] == "broadcasts" -> broadcastAction(parts[3], parts[4], obj(body), now)
            else -> refuse(404, "no such path: ${ex.requestMethod} $path")
        }
    }

    // ── Chain ──────────────────────────────────────────────────────────

    private fun tipHeight(): Long = blocks.lastEntry()?.key ?: 0L
    private fun tipHash(): String = blocks.lastEntry()?.value?.hash.orEmpty()
    private fun tipTimestamp(): Long = blocks.lastEntry()?.value?.header?.timestamp ?: 0L

    private fun blocksFrom(q: Map<String, String>): CoordinatorClient.BlocksResponse {
        val from = q["from"]?.toLongOrNull() ?: 0L
        val limit = (q["limit"]?.toIntOrNull() ?: 100).coerceIn(0, 1000)
        return CoordinatorClient.BlocksResponse(
            tip = CoordinatorClient.TipDto(height = tipHeight(), hash = tipHash(), timestamp = tipTimestamp()),
            blocks = blocks.tailMap(from, true).values.take(limit),
        )
    }

    /**
     * Keeps a block that extends the held chain (the first one reported anchors it) and comes from the
     * cycle's current producer; its transactions leave the mempool and the producer's turn is done.
     */
    private fun blockReport(body: String, now: Long): Reply {
        val req = json.decodeFromString(CoordinatorClient.BlockReportRequest.serializer(), body)
        fun reject(why: String) = Reply(409, json.encodeToString(CoordinatorClient.CycleDto.serializer(), cycle(now, false, why)).toByteArray())
        val dto = req.block ?: return reject("block missing from report")
        val block = RelayBlockCodec.toBlock(dto) ?: return reject("block does not decode or its hash does not match")
        val hash = block.blockHash()
        if (!req.blockHash.equals(hash, ignoreCase = true)) return reject("blockHash does not match the block")
        if (blocks[req.height]?.hash == hash) return ok(CoordinatorClient.CycleDto.serializer(), cycle(now, true))
        val tip = blocks.lastEntry()
        if (tip != null && req.height != tip.key + 1) return reject("height ${req.height} does not extend tip ${tip.key}")
        if (tip != null && block.header.previousBlockHash != tip.value.hash) return reject("previousBlockHash is not the tip hash")
        rollCycleIfDone(now)
        val expected = ProducerScheduler.nextProducer(schedule(now)) ?: return reject("no producer scheduled (no heartbeats)")
        if (req.producerAddress != expected) return reject("not this node's turn: current producer is $expected")
        blocks[req.height] = dto.copy(height = req.height, hash = hash)
        for (tx in block.transactions) {
            val h = tx.txHash()
            chainTxHashes += h
            mempool.remove(h)
        }
        completed += req.producerAddress
        return ok(CoordinatorClient.CycleDto.serializer(), cycle(now, true))
    }

    private fun syncPlan(q: Map<String, String>): CoordinatorClient.SyncPlanDto {
        val local = q["localHeight"]?.toLongOrNull() ?: 0L
        val mode = q["mode"].orEmpty().ifBlank { "full" }
        val tip = tipHeight()
        val missing = blocks.tailMap(local, false).values
        val missingBytes = missing.sumOf { json.encodeToString(CoordinatorClient.BlockDto.serializer(), it).length.toLong() }
        val snapshotBytes = snapshotGzip(System.currentTimeMillis())?.size?.toLong() ?: 0L
        val snapshot = mode == "snapshot"
        // A full sync needs every block above the local height; the stand-in holds blocks only from
        // the first one reported to it.
        val firstHeld = blocks.firstEntry()?.key ?: 0L
        val available = if (snapshot) blocks.isNotEmpty() else local >= tip || local + 1 >= firstHeld
        return CoordinatorClient.SyncPlanDto(
            mode = mode,
            available = available,
            localHeight = local,
            tipHeight = tip,
            snapshotHeight = if (blocks.isEmpty()) null else tip,
            blocksToDownload = if (snapshot) 0L else missing.size.toLong(),
            estimatedDownloadBytes = if (snapshot) snapshotBytes else missingBytes,
            estimatedDiskBytes = if (snapshot) snapshotBytes else missingBytes,
            snapshotBytes = snapshotBytes,
            replacesLocalHistory = snapshot,
            snapshotAvailable = blocks.isNotEmpty(),
            summary = if (snapshot) "snapshot at height $tip ($snapshotBytes bytes)"
            else "${missing.size} blocks from ${local + 1} to $tip ($missingBytes bytes)",
        )
    }

    /** Gzip'd ChainSnapshotDto of the tip, or null before any block is held. */
    private fun snapshotGzip(now: Long): ByteArray? {
        val tip = blocks.lastEntry() ?: return null
        val dto = CoordinatorClient.ChainSnapshotDto(
            version = 1,
            height = tip.key,
            tipHash = tip.value.hash,
            tipTimestamp = tip.value.header.timestamp,
            tipBlock = tip.value,
            interval = 1L,
            createdAtMs = now,
            srmdDecimals = SarmadAmount.DECIMALS,
            state = chainState(),
            signature = "",
        )
        val out = ByteArrayOutputStream()
        GZIPOutputStream(out).use { it.write(json.encodeToString(CoordinatorClient.ChainSnapshotDto.serializer(), dto).toByteArray()) }
        return out.toByteArray()
    }

    /**
     * The chain's state at the tip: the genesis allocations and every held block, in height order,
     * applied by StateProcessor to a fresh AccountStateDatabase, then read back field by field (the
     * reverse of SnapshotInstaller.toState). Kept until the tip changes.
     */
    private fun chainState(): CoordinatorClient.SnapshotStateDto {
        stateCache?.takeIf { it.first == tipHash() }?.let { return it.second }
        val dir = Files.createTempDirectory("stand-in-state").toFile()
        val state = try {
            runBlocking {
                val db = AccountStateDatabase(dir)
                val processor = StateProcessor(db)
                processor.applyGenesis()
                for ((height, dto) in blocks) processor.applyBlock(RelayBlockCodec.toBlock(dto)!!, height)
                readState(db)
            }
        } finally {
            dir.deleteRecursively()
        }
        stateCache = tipHash() to state
        return state
    }

    /** Every value [db] holds for its accounts and tracked addresses; values at the getters' defaults are left out. */
    private suspend fun readState(db: AccountStateDatabase): CoordinatorClient.SnapshotStateDto {
        val accounts = db.getAllAccountAddresses().sorted()
        val all = (accounts + db.getTrackedStakingAddresses() + db.getTrackedRewardAddresses() + db.listProducerJoined()).distinct().sorted()
        suspend fun longs(default: Long = 0L, get: suspend (String) -> Long) = all.associateWith { get(it) }.filterValues { it != default }
        suspend fun ints(get: suspend (String) -> Int) = all.associateWith { get(it) }.filterValues { it != 0 }
        val days = blocks.values.map { it.header.timestamp / 86_400L }.distinct()
        val contracts = listOf(
            "SRMD1STAKINGREWARD0000000000000000000",
            StateProcessor.ACTIVE_NODES_CONTRACT_ADDRESS,
            StateProcessor.BOND_CONTRACT_ADDRESS,
            StateProcessor.INVITER_CONTRACT_ADDRESS,
        )
        return CoordinatorClient.SnapshotStateDto(
            accounts = accounts.mapNotNull { db.getAccount(it) }.map {
                CoordinatorClient.SnapshotAccountDto(it.address, it.balance, it.nonce, it.publicKeyHex, it.inviterAddress)
            },
            contractBalances = contracts.associateWith { db.getContractBalance(it) }.filterValues { it != 0L },
            stakingShares = longs { db.getStakingShares(it) },
            stakingPaidMonths = ints { db.getStakingPaidMonths(it) },
            lastStakingPaidMonth = longs(-1L) { db.getLastStakingPaidMonthIndex(it) },
            stakeMatured = all.filter { db.isStakeMatured(it) }.associateWith { true },
            maturedStakingSharesTotal = db.getMaturedStakingSharesTotal(),
            lastStakingClaimMonth = longs(-1L) { db.getLastStakingClaimMonth(it) },
            stakingClaimedTotal = longs { db.getStakingClaimedTotal(it) },
            stakingRewardPeriod = longs(-1L) { db.getStakingRewardPeriod(it) },
            stakingRewardClaimable = longs { db.getStakingRewardClaimable(it) },
            stakingRewardClaimableAt = longs { db.getStakingRewardClaimableAt(it) },
            lastMaterializedStakingPeriod = db.getLastMaterializedStakingPeriod(),
            trackedStakingAddresses = db.getTrackedStakingAddresses().sorted(),
            activityPoints = longs { db.getActivityPoints(it) },
            activityPointsUpdatedAt = longs { db.getActivityPointsUpdatedAt(it) },
            activityRewardsEarnedTotal = longs { db.getActivityRewardsEarnedTotal(it) },
            lastActivityHeartbeatDay = longs(-1L) { db.getLastActivityHeartbeatDay(it) },
            activityMinutes = longs { db.getActivityMinutes(it) },
            activityLastHeartbeatTs = longs { db.getActivityLastHeartbeatTs(it) },
            activityEpochStart = db.getActivityEpochStart(),
            activityClaimable = longs { db.getActivityClaimable(it) },
            activityClaimableAt = longs { db.getActivityClaimableAt(it) },
            coordPoints = longs { db.getCoordPoints(it) },
            coordPointsUpdatedAt = longs { db.getCoordPointsUpdatedAt(it) },
            lastCoordHeartbeatDay = longs(-1L) { db.getLastCoordHeartbeatDay(it) },
            coordRewardsEarnedTotal = longs { db.getCoordRewardsEarnedTotal(it) },
            lastMinedAt = longs { db.getLastMinedAt(it) },
            lastMinedHeight = longs { db.getLastMinedHeight(it) },
            arscBlockEpoch = db.isArscBlockEpochMode(),
            inviterClaimable = longs { db.getInviterClaimable(it) },
            inviterClaimableUpdatedAt = longs { db.getInviterClaimableUpdatedAt(it) },
            inviterDailyAccrued = buildMap {
                for (a in all) for (d in days) db.getInviterDailyAccrued(a, d).takeIf { it != 0L }?.let { put("$a:$d", it) }
            },
            inviterRewardsEarnedTotal = longs { db.getInviterRewardsEarnedTotal(it) },
            inviteeCount = ints { db.getInviteeCount(it) },
            producerBondLocked = longs { db.getProducerBondLocked(it) },
            producerUnbondAt = longs { db.getProducerUnbondAt(it) },
            producerJoined = db.listProducerJoined(),
            producerParked = all.filter { db.isProducerParked(it) },
            trackedRewardAddresses = db.getTrackedRewardAddresses().sorted(),
        )
    }

    private fun submitTx(body: String): Reply {
        val dto = json.decodeFromString(CoordinatorClient.TxSubmission.serializer(), body).tx
        val tx = RelayBlockCodec.toTransaction(dto) ?: return refuse(400, "txHash does not match the transaction")
        val h = tx.txHash()
        if (h in chainTxHashes) return refuse(409, "transaction already in a block")
        mempool[h] = dto.copy(txHash = h)
        return Reply(200, buildJsonObject { put("ok", true); put("txHash", h) }.toString().toByteArray())
    }

    // ── Nodes and cycle ────────────────────────────────────────────────

    private fun heartbeat(body: String, now: Long): Reply {
        val hb = json.decodeFromString(CoordinatorClient.HeartbeatRequest.serializer(), body)
        if (hb.address.isBlank() || hb.publicKey.isBlank()) return refuse(400, "address and publicKey are required")
        nodes.getOrPut(hb.address) { Node(hb, now) }.apply { this.hb = hb; lastSeenMs = now }
        return ok(CoordinatorClient.CycleDto.serializer(), cycle(now))
    }

    private fun activeNodes(now: Long): List<Node> = nodes.values.filter { now - it.lastSeenMs <= ACTIVE_WINDOW_MS }

    private fun schedule(now: Long) = ProducerScheduler.CycleSnapshot(
        cycleId = cycleId,
        seedHex = seed,
        activeAddresses = activeNodes(now).filter { it.hb.producingEnabled }.map { it.hb.address },
        completedAddresses = completed.toSet(),
    )

    private fun anchorMs(): Long {
        val g = genesisTimestamp
        // Accept the genesis time in seconds or in milliseconds.
        return if (g < 100_000_000_000L) g * 1000 else g
    }

    /** Opens the next cycle once every active producer has had its turn, so one that left holds up no one; its seed follows the tip. */
    private fun rollCycleIfDone(now: Long) {
        if (completed.isEmpty() || !ProducerScheduler.isCycleComplete(schedule(now))) return
        cycleId++
        completed.clear()
        seed = sha3Hex("cycle:$cycleId:${tipHash()}")
    }

    private fun cycle(now: Long, blockStored: Boolean? = null, error: String = ""): CoordinatorClient.CycleDto {
        rollCycleIfDone(now)
        val active = activeNodes(now)
        val snap = schedule(now)
        val order = ProducerScheduler.shuffleOrder(snap.activeAddresses, seed)
        val remaining = ProducerScheduler.remainingOrder(snap)
        val slotMs = BLOCK_TIME_SECONDS * 1000L
        val opened = anchorMs() + Math.floorDiv(now - anchorMs(), slotMs) * slotMs
        return CoordinatorClient.CycleDto(
            cycleId = cycleId,
            seed = seed,
            activeNodes = active.map { CoordinatorClient.ActiveNodeDto(it.hb.address, it.hb.publicKey, it.hb.peerHost, it.hb.peerPort) },
            completed = order.filter { it in completed },
            cursor = order.size - remaining.size,
            currentProducer = remaining.getOrElse(0) { "" },
            nextProducer = remaining.getOrElse(1) { "" },
            blockTimeSeconds = BLOCK_TIME_SECONDS,
            chainHeight = tipHeight(),
            activeCount = active.size,
            secondsToNextSlot = (opened + slotMs - now + 999) / 1000,
            slotOpenedAtMs = opened,
            slotDeadlineEpochMs = opened + slotMs,
            genesisEpochSeconds = anchorMs() / 1000,
            genesisTimestamp = genesisTimestamp,
            parkedProducers = active.filter { !it.hb.producingEnabled }.map { it.hb.address },
            blockStored = blockStored,
            error = error,
        )
    }

    private fun status(now: Long, self: String): CoordinatorClient.StatusDto {
        val c = cycle(now)
        return CoordinatorClient.StatusDto(
            chainHeight = tipHeight(),
            activeCount = c.activeCount,
            secondsToNextSlot = c.secondsToNextSlot,
            blockTimeSeconds = BLOCK_TIME_SECONDS,
            cycleId = cycleId,
            genesisEpochSeconds = c.genesisEpochSeconds,
            genesisTimestamp = genesisTimestamp,
            tipHash = tipHash(),
            tipTimestamp = tipTimestamp(),
            // The stand-in has no release of its own to announce.
            version = "",
            apkDownloadUrl = "",
            exeDownloadUrl = "",
            clusterEnabled = false,
            clusterPeers = emptyList(),
            isLeader = true,
            leaderUrl = null,
            leaderEpoch = 0L,
            queueLength = mempool.size,
            selfUrl = self,
            vpsId = "",
            snapshotInterval = 1L,
            snapshotRetain = 1,
            latestSnapshotHeight = tipHeight(),
            latestSnapshotBytes = snapshotGzip(now)?.size?.toLong() ?: 0L,
            snapshotReady = blocks.isNotEmpty(),
            broadcastCount = posts.size,
            latestBroadcastAt = posts.values.maxOfOrNull { it.createdAt } ?: 0L,
        )
    }

    private fun coordinators(now: Long, self: String) = CoordinatorClient.CoordinatorsResponse(
        coordinators = listOf(
            CoordinatorClient.CoordinatorEntryDto(
                id = "stand-in",
                address = "",
                publicKey = "",
                baseUrl = self,
                activeCount = activeNodes(now).size,
                relayHeight = tipHeight(),
                version = "",
                lastSeenMs = now,
            ),
        ),
        directory = true,
        genesisTimestamp = genesisTimestamp,
        genesisEpochSeconds = anchorMs() / 1000,
    )

    private fun bootstrap(now: Long) = CoordinatorClient.BootstrapDto(
        peers = activeNodes(now).mapNotNull { n ->
            val host = n.hb.peerHost ?: return@mapNotNull null
            val port = n.hb.peerPort ?: return@mapNotNull null
            CoordinatorClient.BootstrapPeerDto(host = host, port = port, peerId = n.hb.address)
        },
    )

    /** The directory lists this stand-in only; it is not signed. */
    private fun directory(self: String) = buildJsonObject {
        put("directory", true)
        putJsonArray("urls") { add(self) }
        put("publishedAtMs", startedAtMs)
        put("signature", "")
    }

    /** No release is published here and no release key exists: the signature is empty, so verification fails. */
    private fun releaseManifest() = buildJsonObject {
        put("version", "")
        put("min_version", "")
        put("android_url", "")
        put("android_sha256", "")
        put("signature", "")
    }

    /**
     * A node is bound once it has heartbeat; the proof is an HMAC, under a key made at start, of the
     * address and the current slot window.
     */
    private fun huntProof(address: String, now: Long): CoordinatorClient.HuntProofDto {
        val node = nodes[address]
        val window = Math.floorDiv(now - anchorMs(), BLOCK_TIME_SECONDS * 1000L)
        if (node == null) return CoordinatorClient.HuntProofDto(bound = false, hunting = false, window = window, hmac = "", driverState = "unbound")
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(huntKey, "HmacSHA256")) }
        val hmac = mac.doFinal("$address|$window".toByteArray()).joinToString("") { "%02x".format(it) }
        val hunting = now - node.lastSeenMs <= ACTIVE_WINDOW_MS
        return CoordinatorClient.HuntProofDto(bound = true, hunting = hunting, window = window, hmac = hmac, driverState = if (hunting) "active" else "idle")
    }

    // ── Founder paths: genesis and reset need the start token ──────────

    private fun tokenRefusal(token: String?): Reply? = when {
        resetToken.isBlank() -> refuse(503, "reset disabled: the stand-in was started without a token")
        token.isNullOrBlank() -> refuse(401, "reset token required")
        !MessageDigest.isEqual(token.toByteArray(), resetToken.toByteArray()) -> refuse(403, "bad reset token")
        else -> null
    }

    private fun genesis(body: String, token: String?): Reply {
        tokenRefusal(token)?.let { return it }
        // Both request shapes are taken: {"genesisTimestamp":..} and an envelope holding it one level down.
        val o = obj(body)
        val ts = (listOf(o) + o.values.filterIsInstance<JsonObject>())
            .firstNotNullOfOrNull { (it["genesisTimestamp"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull() }
            ?: return refuse(400, "genesisTimestamp missing")
        genesisTimestamp = ts
        return Reply(200, buildJsonObject { put("ok", true); put("genesisTimestamp", ts) }.toString().toByteArray())
    }

    /** Drops the chain, mempool, nodes and cycle, and takes the reset time as the new genesis; broadcasts stay. */
    private fun reset(token: String?): Reply {
        tokenRefusal(token)?.let { return it }
        blocks.clear()
        chainTxHashes.clear()
        mempool.clear()
        nodes.clear()
        completed.clear()
        cycleId = 1L
        seed = sha3Hex("cycle:1:")
        genesisTimestamp = System.currentTimeMillis() / 1000
        return Reply(200, buildJsonObject { put("ok", true) }.toString().toByteArray())
    }

    // ── Broadcasts ─────────────────────────────────────────────────────

    /** The viewer sees their own vote and reply; tallies when results are public, or to the author; replies to the author. */
    private fun view(p: Post, viewer: String): CoordinatorClient.BroadcastPostDto {
        val isAuthor = viewer.isNotBlank() && viewer == p.author
        val results = isAuthor || p.resultsVisibility == "public"
        val mine = p.replies.lastOrNull { it.address == viewer }
        return CoordinatorClient.BroadcastPostDto(
            id = p.id,
            type = p.type,
            title = p.title,
            body = p.body,
            createdAt = p.createdAt,
            options = p.options,
            allowFreeText = p.allowFreeText,
            resultsVisibility = p.resultsVisibility,
            closed = p.closed,
            myVoteOptionIndex = p.votes[viewer],
            myReplyText = mine?.text,
            myReplyOptionIndex = mine?.optionIndex,
            tally = if (results) p.options.indices.associate { i -> i.toString() to p.votes.values.count { it == i } } else null,
            voteCount = if (results) p.votes.size else null,
            replies = if (isAuthor) p.replies.toList() else null,
        )
    }

    private fun postBroadcast(o: JsonObject, now: Long): Reply {
        val author = o.str("address")
        val title = o.str("title")
        if (author.isBlank() || title.isBlank()) return refuse(400, "address and title are required")
        val p = Post(
            id = "b" + (++postSeq),
            author = author,
            type = o.str("type").ifBlank { "announcement" },
            title = title,
            body = o.str("body"),
            createdAt = now,
            options = (o["options"] as? JsonArray)?.map { (it as? JsonPrimitive)?.contentOrNull.orEmpty() }.orEmpty(),
            allowFreeText = o.str("allowFreeText").toBoolean(),
            resultsVisibility = o.str("resultsVisibility").ifBlank { "public" },
        )
        posts[p.id] = p
        return okPost(p, author)
    }

    private fun broadcastAction(id: String, action: String, o: JsonObject, now: Long): Reply {
        val p = posts[id] ?: return refuse(404, "no such broadcast")
        val address = o.str("address")
        if (address.isBlank()) return refuse(400, "address is required")
        val option = o.str("optionIndex").toIntOrNull()
        when (action) {
            "close" -> {
                if (address != p.author) return refuse(403, "only the author can close a broadcast")
                p.closed = true
            }
            "vote" -> {
                if (p.closed) return refuse(409, "broadcast is closed")
                if (option == null || option !in p.options.indices) return refuse(400, "optionIndex out of range")
                p.votes[address] = option
            }
            "reply" -> {
                if (p.closed) return refuse(409, "broadcast is closed")
                val text = o.str("text")
                if (option != null && option !in p.options.indices) return refuse(400, "optionIndex out of range")
                if (text.isBlank() && option == null) return refuse(400, "text or optionIndex is required")
                p.replies.removeAll { it.address == address }
                p.replies += CoordinatorClient.BroadcastReplyDto(address = address, text = text, optionIndex = option, at = now)
                if (option != null) p.votes[address] = option
            }
            else -> return refuse(404, "no such broadcast action: $action")
        }
        return okPost(p, address)
    }

    private fun okPost(p: Post, viewer: String) = ok(
        CoordinatorClient.BroadcastOkResponse.serializer(),
        CoordinatorClient.BroadcastOkResponse(ok = true, post = view(p, viewer), error = ""),
    )

    // ── Helpers ────────────────────────────────────────────────────────

    private fun <T> ok(serializer: KSerializer<T>, value: T) =
        Reply(200, json.encodeToString(serializer, value).toByteArray())

    private fun refuse(code: Int, message: String) =
        Reply(code, buildJsonObject { put("ok", false); put("error", message) }.toString().toByteArray())

    private fun obj(body: String): JsonObject = if (body.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(body) as JsonObject

    private fun JsonObject.str(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore('=')
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun sha3Hex(s: String): String =
        MessageDigest.getInstance("SHA3-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private companion object {
        /** The slot length, as CycleDto and StatusDto carry it. */
        const val BLOCK_TIME_SECONDS = BlockTimeSchedule.BLOCK_TIME_SECONDS.toInt()

        /** A node counts as active while its last heartbeat is this recent. */
        const val ACTIVE_WINDOW_MS = 5 * 60_000L
    }
}
