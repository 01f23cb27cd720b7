/*
 * Runs a full node for one wallet. Block storage, account state and metrics live under dataDir,
 * while the mempool is built without it. start opens the chain, adopts the coordinator's genesis
 * when it differs, replays unapplied blocks, syncs by snapshot or by pages of blocks, then starts
 * P2P and the background tasks in one supervised IO scope. Blocks from the coordinator, from peers
 * and from this node's own production all pass through storeAndApply, so chain and state advance
 * one block at a time. A produced block is applied and broadcast only after the coordinator stores
 * it.
 */
package protocol.sarmad.android

import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import protocol.sarmad.consensus.BlockValidator
import protocol.sarmad.contracts.ActiveNodesContract
import protocol.sarmad.contracts.InviterContract
import protocol.sarmad.contracts.ProducerAdmissionContract
import protocol.sarmad.contracts.StakingRewardContract
import protocol.sarmad.core.AddressUtils
import protocol.sarmad.core.Block
import protocol.sarmad.core.BlockTimeSchedule
import protocol.sarmad.core.ContractPayload
import protocol.sarmad.core.GenesisConfig
import protocol.sarmad.core.MerkleTree
import protocol.sarmad.core.ProtocolConstants
import protocol.sarmad.core.SarmadAmount
import protocol.sarmad.core.SignatureVerifier
import protocol.sarmad.core.Transaction
import protocol.sarmad.metrics.NetworkMetrics
import protocol.sarmad.metrics.NetworkStats
import protocol.sarmad.metrics.RewardStats
import protocol.sarmad.metrics.TxHistoryItem
import protocol.sarmad.metrics.UserStats
import protocol.sarmad.mining.BlockProducer
import protocol.sarmad.network.BlockSync
import protocol.sarmad.network.CoordinatorClient
import protocol.sarmad.network.P2PClient
import protocol.sarmad.network.P2PServer
import protocol.sarmad.network.PeerManager
import protocol.sarmad.network.RelayBlockCodec
import protocol.sarmad.network.listBroadcasts
import protocol.sarmad.state.AccountStateDatabase
import protocol.sarmad.state.StateProcessor
import protocol.sarmad.storage.BlockchainStorage
import protocol.sarmad.storage.MempoolStorage
import protocol.sarmad.storage.ProducerRamReserve
import protocol.sarmad.storage.ProducerStoreReserve
import protocol.sarmad.wallet.Wallet

/**
 * The node engine: chain storage, account state and mempool under [dataDir], sync from the
 * coordinator, P2P with other nodes, and block production when the coordinator's cycle names this
 * wallet. MainActivity creates and holds it; the UI sets the callbacks before [start].
 */
class NodeService(
    private val dataDir: File,
    val wallet: Wallet,
    private val coordinatorClient: CoordinatorClient = CoordinatorClient(),
) {
    /** Start-up progress: percent done, and the current and total steps (blocks while syncing). */
    fun interface StartProgressListener {
        fun onProgress(percent: Int, current: Long, total: Long)
    }

    /** A block built for [height] on its parent, reported when this node's turn is confirmed. */
    class WarmBlock(val block: Block, val height: Long, val cycleId: Long)

    /** What the catch-up race uses (see syncCatchUpParallelForTurn); set while the node runs. */
    internal class RaceParts(val coordinator: RaceCoordinator)

    // Callbacks; each may be invoked from a background thread.
    var onLog: ((String) -> Unit)? = null
    var onHeightUpdate: ((Long) -> Unit)? = null
    var onBalanceUpdate: ((Long) -> Unit)? = null
    var onMempoolUpdate: ((Int) -> Unit)? = null
    var onStatus: ((CoordinatorClient.StatusDto) -> Unit)? = null
    var onPeers: ((Int) -> Unit)? = null

    /**
     * Chain and state keep separate heights, which can differ until ensureAppliedState replays the
     * gap between them.
     */
    internal val storage = BlockchainStorage(dataDir)
    internal val stateDb = AccountStateDatabase(dataDir)
    internal val mempool = MempoolStorage()
    internal val metrics = NetworkMetrics(dataDir)
    /**
     * GenesisManager works on the same storage, state and mempool objects, so a genesis restore,
     * adoption or reset changes what every other task sees.
     */
    private val genesisManager = GenesisManager(storage, stateDb, mempool)
    private val peerManager = PeerManager()

    /** Errors escaping a task are logged; one failing task never ends the others. */
    internal val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e -> logConsole("Node task failed: ${e.message ?: e}") }
    )

    /** Held while blocks are applied, so blocks from the coordinator, peers and this node never interleave. */
    internal val syncMutex = Mutex()

    /** True while blocks received from peers are being applied. */
    @Volatile
    internal var applyingNetworkBlocks = false

    /**
     * Null until start has finished and again after stop. While it is null, the one-block-behind
     * production path gives up its turn.
     */
    internal val raceParts = AtomicReference<RaceParts?>(null)

    /** Balances a built block's transactions are checked against: the node keeps one state, the applied one. */
    internal val strictBalanceDb: AccountStateDatabase get() = stateDb

    /** The address block rewards go to: the wallet's current address, the producer key's address. */
    internal val floatingAddress: String get() = wallet.getAddress()

    /** Seconds the coordinator's slot rhythm is anchored to; 0 until the coordinator has answered. */
    @Volatile
    var genesisEpochSeconds: Long = 0L
        private set

    /**
     * Set at start and sent in every heartbeat; the production loop also builds its BlockProducer
     * from it.
     */
    @Volatile private var publicKey = ""
    /**
     * Set by stop and checked between start-up steps, so a stop during start ends that start as
     * NodeStartAbortedException.
     */
    @Volatile private var stopped = false
    /**
     * True only after both producer reserves were granted. Production and the heartbeat's
     * producingEnabled need it together with miningEnabled.
     */
    @Volatile private var miningReady = false
    @Volatile private var productionJob: Job? = null
    /**
     * The coordinator's chain height from the last heartbeat or status poll; getRewardStats
     * compares the local height against it.
     */
    @Volatile private var networkHeight = 0L
    /**
     * The last cycle heard from the coordinator, through getCycle, a heartbeat or a block report.
     * It sets the production loop's wait and the active node count.
     */
    @Volatile private var latestCycle: CoordinatorClient.CycleDto? = null
    /**
     * The last stall reason logged. It is cleared after a sync that applies blocks, so the same
     * reason can be logged again later.
     */
    @Volatile private var lastStall = ""
    @Volatile private var p2pServer: P2PServer? = null
    @Volatile private var p2pClient: P2PClient? = null
    @Volatile private var blockSync: BlockSync? = null

    /** The mining switch: while off, the node takes no producer reserves, skips its turns and tells the coordinator so. */
    @Volatile
    var miningEnabled = true
        private set

    /**
     * Opens the chain (restoring or adopting the genesis), syncs it as [syncMode] asks ("snapshot" or
     * "full"), starts P2P on [P2P_PORT] and launches the node's tasks in [scope]. An unreachable
     * coordinator does not fail the start: the node runs from its local chain and catches up later.
     */
    suspend fun start(publicKey: String, syncMode: String, progress: StartProgressListener): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                this@NodeService.publicKey = publicKey
                logConsole("Starting node for ${wallet.getAddress()} ($syncMode sync)")
                genesisManager.restorePersistedGenesis()
                storage.initialize()
                val networkGenesis = coordinatorClient.getCoordinators()?.genesisTimestamp
                // Adopted only when the coordinator names a timestamp other than the built-in
                // genesis block's; a failed adoption fails the start through getOrThrow.
                if (networkGenesis != null && networkGenesis != GenesisConfig.GENESIS_BLOCK.header.timestamp) {
                    genesisManager.adoptNetworkGenesis(networkGenesis).getOrThrow()
                    logConsole("Adopted the network genesis ($networkGenesis)")
                }
                // Brings the state up to the stored chain first, so later blocks are applied on a
                // state that matches the tip.
                ensureAppliedState()
                if (stopped) throw NodeStartAbortedException()
                val localHeight = storage.getHeight()
                progress.onProgress(0, localHeight, localHeight)
                val plan = runCatching { getSyncPlan(syncMode) }.getOrNull()
                // No plan keeps the local chain. Snapshot mode installs a snapshot only when one
                // exists above the local height, for example a snapshot at 5000 with the local
                // chain at 1200. Full mode fails only when the plan is marked unavailable. Every
                // other case falls through to the paged sync.
                when {
                    plan == null -> logConsole("Coordinator unreachable; starting from the local chain at #$localHeight")
                    syncMode == "snapshot" && plan.snapshotAvailable && (plan.snapshotHeight ?: 0L) > localHeight ->
                        installSnapshot(progress).getOrThrow()
                    syncMode == "full" && !plan.available ->
                        return@withContext Result.failure(IllegalStateException("Full sync not available: ${plan.summary}"))
                }
                if (stopped) throw NodeStartAbortedException()
                // The paged sync runs in both modes, after a snapshot too, and reports progress
                // toward the plan's tip.
                if (plan != null) syncFromCoordinator(progress, plan.tipHeight)
                val height = storage.getHeight()
                progress.onProgress(100, height, height)
                notifyHeight(height)
                onBalanceUpdate?.invoke(stateDb.getBalance(wallet.getAddress()))
                refreshGenesisEpochFromCoordinator()
                if (stopped) throw NodeStartAbortedException()
                startP2P()
                // RaceParts is set before the tasks launch, because production's one-block-behind
                // path returns without a block while it is null.
                raceParts.set(RaceParts(RaceCoordinator()))
                scope.launch { heartbeatTask() }
                scope.launch { chainSyncTask() }
                // The production job is kept so resumeMining can tell whether it has ended.
                productionJob = scope.launch { productionTask() }
                scope.launch { pollStatusTask() }
                scope.launch { bootstrapPeersTask() }
                scope.launch { activityHeartbeatTask() }
                scope.launch { inviterRegistrationTask() }
                scope.launch { producerJoinTask() }
                logConsole("Node running at #$height")
                Result.success(Unit)
            } catch (e: Exception) {
                // During a stop, any failure is reported as an abort. A cancellation is rethrown,
                // so the caller's coroutine ends as cancelled.
                when {
                    stopped -> Result.failure(NodeStartAbortedException())
                    e is CancellationException -> throw e
                    else -> Result.failure(e)
                }
            }
        }

    /** Ends every task, stops P2P and gives back the mining RAM. */
    fun stop() {
        // Set first, so a start still in progress sees it at its next check.
        stopped = true
        raceParts.set(null)
        p2pServer?.stop()
        p2pClient?.stop()
        // Tasks launched into a cancelled scope never run. A stopped service is therefore not
        // started again; MainActivity builds a new one for every attempt.
        scope.cancel()
        ProducerRamReserve.release()
    }

    // ── Start-up ─────────────────────────────────────────────────────────

    /** Genesis allocations on a fresh state, then any stored block the state has not applied yet. */
    private suspend fun ensureAppliedState() {
        var applied = stateDb.getAppliedChainHeight()
        // A negative applied height marks a state that was never set up, so the genesis
        // allocations are applied and the height starts at 0.
        if (applied < 0L) {
            stateProcessor(stateDb).applyGenesis()
            applied = 0L
            stateDb.setAppliedChainHeight(applied)
        }
        val height = storage.getHeight()
        // Replays one block at a time and saves the height after each, so an interrupted replay
        // resumes from the last applied block. For example, state at 10 and chain at 13 applies
        // 11, 12 and 13.
        while (applied < height) {
            // A block missing from storage stops the replay; the gap is then logged below.
            val block = storage.getBlockAtHeight(applied + 1) ?: break
            stateProcessor(stateDb).applyBlock(block, applied + 1)
            applied++
            stateDb.setAppliedChainHeight(applied)
        }
        if (applied < height) logConsole("State is at #$applied but the chain at #$height; blocks between are missing")
    }

    private suspend fun installSnapshot(progress: StartProgressListener): Result<Unit> {
        // Progress counts two steps: the download, then decoding and installing.
        progress.onProgress(0, 0, 2)
        val gz = coordinatorClient.downloadLatestSnapshotGzip()
            ?: return Result.failure(IllegalStateException("Snapshot download failed"))
        progress.onProgress(50, 1, 2)
        val snapshot = coordinatorClient.parseChainSnapshotJson(SnapshotInstaller.gunzipToString(gz))
            ?: return Result.failure(IllegalStateException("Snapshot does not decode"))
        // The snapshot is written under syncMutex, so no other block is applied in the middle of
        // it. An install failure returns that error from installSnapshot.
        syncMutex.withLock {
            SnapshotInstaller.apply(storage, stateDb, snapshot).getOrElse { return Result.failure(it) }
            stateDb.setAppliedChainHeight(snapshot.height)
        }
        // No pending transaction survives a snapshot install, and the UI is told the new mempool
        // size.
        mempool.clear()
        notifyMempool()
        progress.onProgress(100, 2, 2)
        logConsole("Installed the snapshot at #${snapshot.height}")
        return Result.success(Unit)
    }

    private fun startP2P() {
        // Client and server share peerManager and the node's scope; stop also ends each of them
        // directly.
        val client = P2PClient(peerManager, scope)
        p2pClient = client
        p2pServer = P2PServer(
            P2P_PORT,
            peerManager,
            onBlockReceived = { block -> scope.launch { acceptIncomingBlock(block) } },
            scope,
            getBlockByHash = { hash -> lookupBlock(hash) },
            onTransactionReceived = { tx -> scope.launch { addTransactionAndNotify(tx) } },
        ).also { it.start() }
        // BlockSync fetches missing blocks by hash through the client; acceptIncomingBlock uses it
        // to recover the missing parents of a peer's block.
        blockSync = BlockSync(storage, peerManager, { hash -> fetchBlock(client, hash) }) { _, height ->
            logConsole("Synced block #$height from peers")
        }
        client.start()
        scope.launch { collectBlocks(client) }
        scope.launch { collectTransactions(client) }
    }

    // ── Applying blocks ──────────────────────────────────────────────────

    private fun stateProcessor(db: AccountStateDatabase) = StateProcessor(
        db,
        onBurn = { type, amount -> logBurnEvent(type, amount) },
        onRejectedTx = { hash, opcode -> logConsole("Transaction ${hash.take(12)}… ($opcode) rejected by the state") },
    )

    /** Validates [block] against [storage]'s tip, stores it and applies it to [db]; its height, or null when it does not extend the tip. */
    private suspend fun storeAndApply(storage: BlockchainStorage, db: AccountStateDatabase, block: Block): Long? {
        // With no tip there is nothing to extend, so null is returned.
        val tip = storage.getTip() ?: return null
        // The new block's height is one above the stored height, and it is validated for that
        // height. For example, a stored height of 41 checks the block as #42 against the #41 tip.
        val height = storage.getHeight() + 1
        val check = BlockValidator(height).validate(block, tip)
        if (!check.valid) {
            logConsole("Block #$height refused: ${check.reason}")
            return null
        }
        // A block that storage refuses stops here, before any state change, so the state never
        // holds a block that storage lacks.
        if (!storage.addBlock(block, height)) return null
        // The state's applied height is not written here; applyCachedBlock records it through
        // commitAppliedState.
        stateProcessor(db).applyBlock(block, height)
        return height
    }

    /** Applies one block on the tip and notifies; the caller holds [syncMutex]. */
    internal suspend fun applySyncedBlock(block: Block): Boolean {
        // A block that does not extend the tip returns false without notifying anyone.
        val height = storeAndApply(storage, stateDb, block) ?: return false
        applyBlockAndNotify(block, height)
        return true
    }

    /** Records [block] as applied: state height, its transactions out of the mempool, metrics. */
    internal suspend fun commitAppliedState(block: Block, newHeight: Long) {
        stateDb.setAppliedChainHeight(newHeight)
        // The block's transactions leave the mempool by hash, whichever node built the block.
        mempool.removeAll(block.transactions.map { it.txHash() })
        notifyMempool()
        metrics.recordBlockApplied(block)
    }

    /** A block from a peer: applied on the tip, after any missing parents fetched from peers. */
    internal suspend fun acceptIncomingBlock(block: Block) {
        // A block already stored under its hash is ignored, so the same block arriving from
        // several peers is applied only once.
        if (storage.getBlock(block.blockHash()) != null) return
        // A block on the current tip is applied alone. Otherwise the chain BlockSync recovers goes
        // first and the block last; a null recovery leaves only the block, which then fails unless
        // it extends the tip.
        val chain = if (block.header.previousBlockHash == storage.getTip()?.blockHash()) {
            listOf(block)
        } else {
            blockSync?.recoverMissingChain(block).orEmpty() + block
        }
        for (b in chain) {
            // The first block that is not applied stops the rest, since each block builds on the
            // one before it.
            if (!applyDeferred(b)) return
        }
        logConsole("Accepted a block from a peer — height=${storage.getHeight()}")
    }

    /**
     * Applies the coordinator's blocks above the local tip, [progress] counting toward [tipHeight];
     * stops at the first block that does not extend the tip. Returns how many were applied.
     */
    internal suspend fun syncFromCoordinator(progress: StartProgressListener? = null, tipHeight: Long = 0L): Int =
        syncMutex.withLock {
            val startHeight = storage.getHeight()
            var applied = 0
            while (true) {
                val from = storage.getHeight() + 1
                // Reads pages of up to 100 blocks starting just above the local tip. A missing
                // answer or an empty page ends the sync.
                val page = coordinatorClient.getBlocks(from, SYNC_PAGE_BLOCKS) ?: break
                if (page.blocks.isEmpty()) break
                for (dto in page.blocks) {
                    val block = RelayBlockCodec.toBlock(dto)
                    // A block that does not decode, does not carry the next height, or fails to
                    // apply ends the whole sync with the count so far; the stall is logged once
                    // per reason.
                    if (block == null || dto.height != storage.getHeight() + 1 || !applySyncedBlock(block)) {
                        logCatchUpStall("block #${dto.height} from the coordinator does not extend the local tip #${storage.getHeight()}")
                        return@withLock applied
                    }
                    applied++
                    if (progress != null && tipHeight > startHeight) {
                        val h = storage.getHeight()
                        progress.onProgress(((h - startHeight) * 100 / (tipHeight - startHeight)).toInt().coerceIn(0, 100), h, tipHeight)
                    }
                }
                // Stops once the coordinator's tip is not above the local height; otherwise the
                // next page is fetched.
                if (page.tip.height <= storage.getHeight()) break
            }
            // A sync that applied any block clears the stall memory, so a later stall is logged
            // even when its reason repeats.
            if (applied > 0) {
                lastStall = ""
                logConsole("Synced $applied block(s) from the coordinator — height=${storage.getHeight()}")
            }
            applied
        }

    // ── Producing ────────────────────────────────────────────────────────

    /**
     * Builds the block for [childHeight] on [parentBlock] from the mempool: well-signed transactions,
     * up to the block size limit, and (unless [force]) only those their senders can pay for in
     * [strictBalanceDb].
     */
    internal suspend fun buildWarmBlockFromParent(
        producer: BlockProducer,
        parentBlock: Block,
        cycle: CoordinatorClient.CycleDto,
        myAddress: String,
        childHeight: Long,
        force: Boolean,
    ): WarmBlock {
        val limit = ProtocolConstants.getBlockSizeLimit(childHeight)
        // Tracks what each sender's already-picked transactions cost, so several transactions from
        // one sender are checked against its balance together.
        val spent = HashMap<String, Long>()
        val picked = ArrayList<Transaction>()
        var size = 0L
        for (tx in mempool.getAll()) {
            // The first transaction that would exceed the size limit ends the picking; smaller
            // ones after it are not tried.
            if (size + tx.sizeBytes() > limit) break
            if (!isWellFormed(tx)) continue
            val cost = tx.amount + tx.gasFee
            val used = spent[tx.fromAddress] ?: 0L
            // A transaction the sender cannot cover is skipped, not fatal. For example, with
            // balance 100 and 70 already picked, a transaction costing 40 is skipped, while a
            // later one costing 30 is taken.
            if (!force && strictBalanceDb.getBalance(tx.fromAddress) - used < cost) continue
            spent[tx.fromAddress] = used + cost
            picked += tx
            size += tx.sizeBytes()
        }
        // The block inherits the parent's network time and carries a Merkle root over the picked
        // transactions' hashes, in mempool order.
        val block = producer.produceBlock(
            parentBlock.blockHash(),
            parentBlock.header.networkTime,
            MerkleTree.computeRoot(picked.map { it.txHash() }),
            picked,
        )
        logConsole("Built block #$childHeight for $myAddress with ${picked.size} transaction(s)")
        return WarmBlock(block, childHeight, cycle.cycleId)
    }

    /** As [buildWarmBlockFromParent], or null when [cycle] names another producer and [force] is off. */
    internal suspend fun buildWarmBlock(
        producer: BlockProducer,
        parent: Block,
        cycle: CoordinatorClient.CycleDto,
        myAddress: String,
        height: Long,
        force: Boolean,
    ): WarmBlock? {
        if (!force && cycle.currentProducer != myAddress) return null
        return buildWarmBlockFromParent(producer, parent, cycle, myAddress, height, force)
    }

    /** Applies a block fetched from the coordinator while the next one is built on it. */
    internal inner class RaceCoordinator {
        /**
         * Blocks fetched from the coordinator, keyed by hash, so they can serve as parents for
         * speculative building.
         */
        private val cached = ConcurrentHashMap<String, Block>()

        fun cache(block: Block) {
            // Once 8 blocks are held, the whole cache is emptied before the new one is added, so
            // it never holds more than 8.
            if (cached.size >= RACE_CACHE_BLOCKS) cached.clear()
            cached[block.blockHash()] = block
        }

        /** Applies a cached [block] to [storage] and [stateDb]; false when it is not cached or does not extend the tip. */
        suspend fun applyCachedBlock(
            storage: BlockchainStorage,
            stateDb: AccountStateDatabase,
            balanceDb: AccountStateDatabase,
            block: Block,
        ): Boolean {
            // Only blocks cached here are applied; any other block returns false without taking
            // the lock.
            if (!cached.containsKey(block.blockHash())) return false
            return syncMutex.withLock {
                // Unlike applySyncedBlock, this path records the applied height and the mempool
                // removal through commitAppliedState.
                val height = storeAndApply(storage, stateDb, block) ?: return@withLock false
                commitAppliedState(block, height)
                // balanceDb is read only for the balance in this log line.
                logConsole("Applied #$height from the coordinator; balance ${SarmadAmount.format(balanceDb.getBalance(floatingAddress))} SRMD")
                true
            }
        }

        /** An empty block for [height] on the cached parent [expectedParentHash]; null when this node is not the cycle's producer. */
        suspend fun buildBlockSpeculative(
            producer: BlockProducer,
            expectedParentHash: String,
            expectedParentHeight: Long,
            height: Long,
            minerAddress: String,
            myAddress: String,
            cycle: CoordinatorClient.CycleDto,
        ): WarmBlock? {
            val parent = cached[expectedParentHash] ?: return null
            // Built only at the parent's direct child height, and only when the cycle names this
            // wallet. The block holds no transactions, so no balance checks are needed.
            if (height != expectedParentHeight + 1 || cycle.currentProducer != myAddress) return null
            val block = producer.produceBlock(expectedParentHash, parent.header.networkTime, MerkleTree.computeRoot(emptyList()), emptyList())
            logConsole("Built block #$height for $minerAddress while its parent applies")
            return WarmBlock(block, height, cycle.cycleId)
        }
    }

    /** One production check; true when a block was produced and accepted by the coordinator. */
    private suspend fun produceIfMyTurn(producer: BlockProducer): Boolean {
        val myAddress = wallet.getAddress()
        val cycle = coordinatorClient.getCycle() ?: return false
        // The cycle is stored even when it is not this wallet's turn, because the production loop
        // sizes its wait from it.
        latestCycle = cycle
        if (cycle.currentProducer != myAddress || !miningReady || !miningEnabled) return false
        // The coordinator's pending transactions are pulled in before building, so the block can
        // include them.
        pullCoordinatorMempool()
        var localHeight = storage.getHeight()
        // When more than one block behind the cycle's height, the node catches up first and then
        // reads its height again.
        if (cycle.chainHeight > localHeight + 1) {
            syncFromCoordinator()
            localHeight = storage.getHeight()
        }
        // The gap between the cycle's height and the local one picks the path. Still more than one
        // block behind: this slot is given up. Exactly one behind: the race. Otherwise: build on
        // the local tip. For example, cycle 51 with local 50 takes the race, with the parent at 51
        // and the new block at 52.
        val warm = when {
            cycle.chainHeight > localHeight + 1 -> return false
            cycle.chainHeight == localHeight + 1 -> {
                // One block behind: apply the coordinator's tip while this node's block is built.
                val parent = coordinatorClient.getBlocks(localHeight + 1, 1)?.blocks?.firstOrNull()
                    ?.let { RelayBlockCodec.toBlock(it) } ?: return false
                val race = raceParts.get() ?: return false
                race.coordinator.cache(parent)
                syncCatchUpParallelForTurn(
                    scope, mempool.size() == 0, localHeight + 1, localHeight + 2, producer, cycle, myAddress, parent
                )
            }
            else -> {
                val tip = storage.getTip() ?: return false
                buildWarmBlockDeferred(producer, tip, cycle, myAddress, localHeight + 1)
            }
        } ?: return false
        return finishWarmBlock(warm, myAddress)
    }

    /**
     * Reports [warm] to the coordinator; once it is stored there, applies it and broadcasts it to
     * peers. A refused block is dropped, so the local chain never holds a block the coordinator lacks.
     */
    private suspend fun finishWarmBlock(warm: WarmBlock, myAddress: String): Boolean {
        val block = warm.block
        val tip = storage.getTip() ?: return false
        // The tip may have moved while the block was built, so the block is validated again
        // against the current tip.
        val check = BlockValidator(warm.height).validate(block, tip)
        if (!check.valid) {
            logConsole("Built block #${warm.height} dropped: ${check.reason}")
            return false
        }
        val report = CoordinatorClient.BlockReportRequest(
            cycleId = warm.cycleId,
            producerAddress = myAddress,
            blockHash = block.blockHash(),
            height = warm.height,
            tipTimestamp = block.header.timestamp,
            block = RelayBlockCodec.toDto(block, warm.height),
        )
        val answer = coordinatorClient.reportBlockForCycle(report)
        // No answer, no agreement, or blockStored explicitly false all count as a refusal;
        // agreement with a null blockStored is accepted.
        if (answer == null || !answer.agreed || answer.blockStored == false) {
            logConsole("Block #${warm.height} not accepted by the coordinator: ${answer?.error?.ifBlank { null } ?: "no answer"}")
            return false
        }
        // The answer is itself a cycle and becomes latestCycle, so the next wait follows it.
        latestCycle = answer
        // The block is applied under syncMutex like any other block; if that fails, it is not
        // broadcast.
        val applied = syncMutex.withLock { applySyncedBlock(block) }
        if (!applied) return false
        logConsole("Produced block #${warm.height} (${block.transactions.size} tx)")
        p2pClient?.broadcastBlock(block)
        return true
    }

    /** Takes the coordinator's pending transactions into the local mempool. */
    private suspend fun pullCoordinatorMempool() {
        var added = false
        for (dto in coordinatorClient.getMempool()) {
            val tx = RelayBlockCodec.toTransaction(dto) ?: continue
            // Transactions already held are skipped, and the UI hears about the mempool only when
            // something was added.
            if (mempool.get(tx.txHash()) == null && mempool.add(tx)) added = true
        }
        if (added) notifyMempool()
    }

    /** The RAM and store reserves a producer needs; true once both are granted. */
    private fun reserveProducerResources(): Boolean {
        val ram = ProducerRamReserve.ensure { logConsole(it) }
        // Without the RAM reserve, the store reserve is never requested.
        if (!ram.ok) return false
        val store = ProducerStoreReserve.ensure(dataDir) { logConsole(it) }
        // The store result's message is logged only when the store reserve is refused.
        if (!store.ok) logConsole(store.message)
        return store.ok
    }

    // ── Task loops ───────────────────────────────────────────────────────

    /** Runs [body] every [intervalMs] until the scope ends; an error is logged and the loop goes on. */
    private suspend fun every(intervalMs: Long, what: String, body: suspend () -> Unit) {
        while (currentCoroutineContext().isActive) {
            try {
                body()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logConsole("$what failed: ${e.message ?: e}")
            }
            delay(intervalMs)
        }
    }

    private suspend fun sendHeartbeat() {
        val tip = storage.getTip()
        val cycle = coordinatorClient.heartbeat(
            CoordinatorClient.HeartbeatRequest(
                address = wallet.getAddress(),
                publicKey = publicKey,
                peerHost = localHostAddress(),
                peerPort = P2P_PORT,
                chainHeight = storage.getHeight(),
                tipHash = tip?.blockHash().orEmpty(),
                tipTimestamp = tip?.header?.timestamp ?: 0L,
                producingEnabled = miningReady && miningEnabled,
                clientVersion = BuildConfig.VERSION_NAME,
                platform = "android",
                timestampMs = System.currentTimeMillis(),
            )
        ) ?: return
        latestCycle = cycle
        networkHeight = cycle.chainHeight
    }

    internal suspend fun runHeartbeatLoop() = every(HEARTBEAT_INTERVAL_MS, "Heartbeat") { sendHeartbeat() }

    internal suspend fun runChainSyncLoop() = every(SYNC_INTERVAL_MS, "Chain sync") {
        // Peer blocks being applied hold the lock; this pass is skipped rather than queued behind them.
        if (!applyingNetworkBlocks) syncFromCoordinator()
    }

    /**
     * Once mining is on, reserves the producer's RAM and store, then checks at each slot opening (at
     * most every block time) whether the cycle names this wallet, and produces.
     */
    internal suspend fun runProductionLoop() {
        // Waits in one-second steps until mining is switched on, and only then asks for the
        // reserves.
        while (!miningEnabled) delay(1000L)
        miningReady = withContext(Dispatchers.IO) { reserveProducerResources() }
        if (!miningReady) {
            logConsole("Mining is off: the producer reserves were not granted")
            // The loop ends here when the reserves are refused; resumeMining can launch it again
            // later.
            return
        }
        // An immediate heartbeat tells the coordinator that this node can now produce; its failure
        // is ignored.
        runCatching { sendHeartbeat() }
        val producer = BlockProducer(publicKey)
        while (currentCoroutineContext().isActive) {
            try {
                produceIfMyTurn(producer)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logConsole("Production failed: ${e.message ?: e}")
            }
            // Waits until the next slot, clamped between 1 second and one block time. For example,
            // a cycle saying 0 seconds waits 1 second, and with no cycle yet the loop waits a full
            // block time.
            val toNextSlot = latestCycle?.secondsToNextSlot ?: BlockTimeSchedule.BLOCK_TIME_SECONDS
            delay(toNextSlot.coerceIn(1L, BlockTimeSchedule.BLOCK_TIME_SECONDS) * 1000L)
        }
    }

    internal suspend fun pollStatus() = every(STATUS_INTERVAL_MS, "Status poll") {
        val status = coordinatorClient.getStatus()
        if (status != null) {
            networkHeight = status.chainHeight
            // A status with a non-positive genesis epoch leaves the known value unchanged.
            if (status.genesisEpochSeconds > 0L) genesisEpochSeconds = status.genesisEpochSeconds
            onStatus?.invoke(status)
        }
        // The peer count is reported on every pass, even when the coordinator did not answer.
        onPeers?.invoke(peerManager.activeCount())
    }

    /** Adds the coordinator's bootstrap peers (other than this node); returns how many were added. */
    internal suspend fun bootstrapPeers(): Int {
        val me = wallet.getAddress()
        var added = 0
        for (peer in coordinatorClient.getBootstrapPeers()) {
            // This wallet's own address is skipped, and a blank peerId falls back to "host:port".
            // Only peers that addPeer accepts are counted.
            if (peer.peerId != me && peerManager.addPeer(peer.host, peer.port, peer.peerId.ifBlank { "${peer.host}:${peer.port}" })) added++
        }
        if (added > 0) logConsole("Added $added bootstrap peer(s)")
        return added
    }

    /** An activity heartbeat transaction every heartbeat interval of the active-nodes contract. */
    internal suspend fun runActivityHeartbeatLoop() =
        every(ActiveNodesContract.heartbeatIntervalSeconds() * 1000L, "Activity heartbeat") {
            // A refused heartbeat is logged and tried again only at the next interval.
            submitTransaction(wallet.createActiveHeartbeat()).onFailure { logConsole("Activity heartbeat: ${it.message}") }
        }

    /** Registers the wallet's inviter on chain, retrying until the account shows it bound. */
    internal suspend fun runInviterRegistrationLoop() {
        // With no inviter, the loop never starts.
        val inviter = wallet.inviterAddress ?: return
        every(CONTRACT_RETRY_MS, "Inviter registration") {
            // Once the applied state shows an inviter bound, each pass does nothing, though the
            // loop keeps running.
            if (stateDb.getAccount(wallet.getAddress())?.inviterAddress != null) return@every
            submitTransaction(wallet.createInviteRegister())
                .onSuccess { logConsole("Inviter registration sent ($inviter)") }
                .onFailure { logConsole("Inviter registration: ${it.message}") }
        }
    }

    /** Joins the producer set once the wallet holds an active bond and is not joined yet. */
    internal suspend fun runProducerJoinLoop() = every(CONTRACT_RETRY_MS, "Producer join") {
        val me = wallet.getAddress()
        // The join is resent every 10 minutes until the state shows the wallet joined, and never
        // while it has no active bond.
        if (stateDb.isProducerBonded(me) && !stateDb.isProducerJoined(me)) {
            submitTransaction(wallet.createProducerJoin())
                .onSuccess { logConsole("Producer join sent") }
                .onFailure { logConsole("Producer join: ${it.message}") }
        }
    }

    // ── Notifications and logging ────────────────────────────────────────

    internal fun logConsole(message: String) {
        onLog?.invoke(message)
    }

    /** Logs a stalled catch-up once per distinct reason. */
    internal fun logCatchUpStall(reason: String) {
        // Repeats of the same reason log nothing. A new reason, or any reason after
        // syncFromCoordinator cleared lastStall, is logged again.
        if (reason == lastStall) return
        lastStall = reason
        logConsole("Catch-up stalled: $reason")
    }

    internal fun notifyHeight(height: Long) {
        onHeightUpdate?.invoke(height)
    }

    internal suspend fun notifyMempool() {
        onMempoolUpdate?.invoke(mempool.size())
    }

    /** Drops mempool activity heartbeats the chain would refuse at [tipTimestamp]: too soon after their sender's last one. */
    internal suspend fun dropDoomedActivityHeartbeats(tipTimestamp: Long) {
        // Drops only ACTIVE:HEARTBEAT transactions whose sender has a recorded heartbeat less than
        // one interval before the tip. For example, with an interval of 600, a last heartbeat at
        // 1000 and a tip at 1500 drop the transaction, while a tip at 1700 keeps it.
        val doomed = mempool.getAll().filter { tx ->
            val last = stateDb.getActivityLastHeartbeatTs(tx.fromAddress)
            ContractPayload.opcode(tx.payload) == "ACTIVE:HEARTBEAT" &&
                last > 0L && tipTimestamp - last < ActiveNodesContract.heartbeatIntervalSeconds()
        }
        if (doomed.isEmpty()) return
        mempool.removeAll(doomed.map { it.txHash() })
        notifyMempool()
    }

    // ── Wallet and UI calls ──────────────────────────────────────────────

    /**
     * Sends a signed transaction to the coordinator and, once it takes it, to the local mempool and
     * to peers. A transaction the coordinator refuses is not kept.
     */
    suspend fun submitTransaction(tx: Transaction): Result<Unit> = withContext(Dispatchers.IO) {
        // A transaction whose signature fails is refused before the coordinator is contacted.
        if (!isWellFormed(tx)) {
            return@withContext Result.failure(IllegalArgumentException("Transaction signature does not verify"))
        }
        if (!coordinatorClient.submitTx(RelayBlockCodec.toDto(tx))) {
            return@withContext Result.failure(IllegalStateException("Coordinator did not accept the transaction"))
        }
        addTransactionAndNotify(tx)
        p2pClient?.broadcastTransaction(tx)
        Result.success(Unit)
    }

    suspend fun getBlockHeight(): Long = storage.getHeight()

    /** The chain's clock: the tip's network time in seconds (0 before any block is stored). */
    suspend fun getNetworkTimeSeconds(): Long = storage.getTip()?.header?.networkTime ?: 0L

    /** Re-reads [genesisEpochSeconds] from the coordinator; null when it does not answer. */
    suspend fun refreshGenesisEpochFromCoordinator(): Long? {
        // A zero or missing epoch leaves genesisEpochSeconds unchanged.
        val seconds = coordinatorClient.getStatus()?.genesisEpochSeconds?.takeIf { it > 0L } ?: return null
        genesisEpochSeconds = seconds
        return seconds
    }

    /** The stored chain height and this wallet's balance. */
    suspend fun loadPersistedState(): Pair<Long, Long> = storage.getHeight() to stateDb.getBalance(wallet.getAddress())

    suspend fun isCoordinatorReachable(): Boolean = coordinatorClient.getStatus() != null

    /** The coordinator's plan for syncing the local chain in [mode]; throws when it does not answer. */
    suspend fun getSyncPlan(mode: String): CoordinatorClient.SyncPlanDto =
        coordinatorClient.getSyncPlan(storage.getHeight(), mode)
            ?: throw IllegalStateException("Coordinator unreachable: no sync plan")

    /** Turns mining on or off; the coordinator hears of it at once, so its next slot does not wait on this node. */
    fun setMiningEnabled(on: Boolean) {
        miningEnabled = on
        // Before the reserves are granted there is nothing to announce; runProductionLoop sends
        // its own heartbeat once they are.
        if (miningReady) scope.launch { sendHeartbeat() }
    }

    /** Starts the production task again when it has ended (its producer reserves were not granted). */
    fun resumeMining() {
        // A job that is still running is left alone, and so is the case before start, when there
        // is no job yet.
        if (productionJob?.isActive == false) productionJob = scope.launch { productionTask() }
    }

    suspend fun addWifiDirectPeer(address: String, port: Int): Boolean = peerManager.addWifiDirectPeer(address, port)

    /** Founder-only: refused here, as no founder authorization exists on this node. */
    suspend fun resetNetwork(): Result<Block> =
        genesisManager.resetGenesis().onSuccess { notifyHeight(storage.getHeight()) }

    suspend fun getAddressHistory(address: String): List<TxHistoryItem> = withContext(Dispatchers.IO) {
        metrics.getAddressHistory(address, storage, mempool, stateDb)
    }

    suspend fun getUserStats(address: String = wallet.getAddress()): UserStats = withContext(Dispatchers.IO) {
        metrics.getUserStats(address, storage, stateDb)
    }

    suspend fun getNetworkStats(): NetworkStats =
        metrics.getNetworkStats(storage, stateDb, mempool.size(), latestCycle?.activeCount ?: peerManager.activeCount())

    /**
     * Next month's staking payout for [address] if [addShares] more shares were held, [addMaturedShares]
     * more were matured network-wide and the staking pool held [addPool] more.
     */
    suspend fun estimateStakingNextMonth(address: String, addShares: Long, addMaturedShares: Long, addPool: Long): Double {
        // The payout is shares times the share value of the monthly pool over matured shares.
        // Passing zeros for the add parameters gives the current estimate.
        val shares = stateDb.getStakingShares(address) + addShares
        val matured = stateDb.getMaturedStakingSharesTotal() + addMaturedShares
        val pool = StakingRewardContract.monthlyPoolFromBalance(stateDb.getContractBalance(STAKING_CONTRACT) + addPool)
        return shares * StakingRewardContract.shareValue(pool, matured)
    }

    /** Staking, activity, referral and producer bond state of [address], read from the applied state. */
    suspend fun getRewardStats(address: String): RewardStats = withContext(Dispatchers.IO) {
        val height = storage.getHeight()
        val now = getNetworkTimeSeconds()
        // The month index comes from the tip's network time, not from the device clock.
        val month = StakingRewardContract.monthIndexFromTimestamp(now)
        val paidMonths = stateDb.getStakingPaidMonths(address)
        val matured = stateDb.isStakeMatured(address)
        val shares = stateDb.getStakingShares(address)
        val lastPaidMonth = stateDb.getLastStakingPaidMonthIndex(address)
        val stakingClaimable = stateDb.getStakingRewardClaimable(address)
        // Block-epoch mode, set by height or by a flag in state, switches activity from hours to
        // eligible blocks and the epoch countdown from seconds to blocks.
        val blockEpoch = ProtocolConstants.arscBlockEpochActive(height) || stateDb.isArscBlockEpochMode()
        val epochStart = stateDb.getActivityEpochStart()
        val activityMinutes = stateDb.getActivityMinutes(address)
        val activityClaimable = stateDb.getActivityClaimable(address)
        val activityClaimableAt = stateDb.getActivityClaimableAt(address)
        val inviterClaimable = stateDb.getInviterClaimable(address)
        val bondLocked = stateDb.getProducerBondLocked(address)
        val unbondAt = stateDb.getProducerUnbondAt(address)
        // Seconds left of the unbond delay: negative once the delay has passed, and 0 when no
        // unbond has started.
        val unbondLeft = if (unbondAt > 0L) unbondAt + PRODUCER_UNBOND_SECONDS - now else 0L
        // Day counts round up by adding 86,399 before dividing by 86,400, so 90,000 seconds left
        // gives 2 days and any seconds left give at least 1. A bond is claimable only with at
        // least the full bond locked and its 2,851,200-second (33-day) delay run out. Referral
        // claims need at least the contract's minimum. The chain counts as caught up once its
        // height reaches the last known network height.
        RewardStats(
            stakingPaidMonths = paidMonths,
            stakingRequiredMonths = StakingRewardContract.REQUIRED_PAID_MONTHS,
            stakingMatured = matured,
            stakingShares = shares,
            stakingClaimableEstimate = stakingClaimable,
            stakingNextMonthEstimate = estimateStakingNextMonth(address, 0L, 0L, 0L),
            stakingClaimedTotal = stateDb.getStakingClaimedTotal(address),
            canSubscribeStaking = !matured && lastPaidMonth != month,
            stakingDaysUntilNextPayment =
                if (lastPaidMonth == month) (((month + 1) * StakingRewardContract.MONTH_SECONDS - now + 86_399L) / 86_400L).toInt() else 0,
            stakingLastPaidMonthIndex = lastPaidMonth,
            canActivateStaking = !matured && StakingRewardContract.isEligible(paidMonths) && shares > 0L,
            canClaimStaking = matured && stakingClaimable > 0L,
            activityClaimable = activityClaimable,
            activityClaimedTotal = stateDb.getActivityRewardsEarnedTotal(address),
            activityHoursLogged = if (blockEpoch) 0 else (activityMinutes / 60L).toInt(),
            activityEligibleBlocks = if (blockEpoch) activityMinutes else 0L,
            // Claims have no waiting time in the state rules.
            activityClaimCooldownSeconds = 0L,
            activityEpochRemainingSeconds =
                if (blockEpoch) 0L else (epochStart + ProtocolConstants.activeEpochSeconds() - now).coerceAtLeast(0L),
            activityEpochRemainingBlocks =
                if (blockEpoch) (epochStart + ProtocolConstants.ARSC_EPOCH_BLOCKS - height).coerceAtLeast(0L) else 0L,
            activityEpochStart = epochStart,
            activityBlockEpoch = blockEpoch,
            canClaimActivity = activityClaimable > 0L && (blockEpoch || activityClaimableAt <= 0L ||
                now - activityClaimableAt < ActiveNodesContract.claimWindowSeconds()),
            inviterClaimable = inviterClaimable,
            inviterClaimedTotal = stateDb.getInviterRewardsEarnedTotal(address),
            canClaimReferral = inviterClaimable >= InviterContract.minClaim(),
            chainCaughtUp = height >= networkHeight,
            networkTimestampSeconds = now,
            chainHeight = height,
            producerBondLocked = bondLocked,
            producerUnbondAt = unbondAt,
            producerBonded = stateDb.isProducerBonded(address),
            producerBondClaimable = bondLocked >= ProducerAdmissionContract.BOND_AMOUNT && unbondAt > 0L && unbondLeft <= 0L,
            producerUnbondDaysLeft = ((unbondLeft.coerceAtLeast(0L) + 86_399L) / 86_400L).toInt(),
        )
    }

    // ── Broadcasts (coordinator), as this wallet's address ──────────────

    suspend fun listBroadcasts(): List<CoordinatorClient.BroadcastPostDto> =
        coordinatorClient.listBroadcasts(wallet.getAddress())

    /**
     * The post goes out as a map keyed by the coordinator's field names, always with this wallet's
     * address as author.
     */
    suspend fun publishBroadcast(
        type: String,
        title: String,
        body: String,
        options: List<String>,
        allowFreeText: Boolean,
        resultsVisibility: String,
    ): Result<CoordinatorClient.BroadcastPostDto> = coordinatorClient.postBroadcast(
        mapOf(
            "address" to wallet.getAddress(),
            "type" to type,
            "title" to title,
            "body" to body,
            "options" to options,
            "allowFreeText" to allowFreeText,
            "resultsVisibility" to resultsVisibility,
        )
    )

    suspend fun closeBroadcast(id: String): Result<CoordinatorClient.BroadcastPostDto> =
        coordinatorClient.closeBroadcast(id, mapOf("address" to wallet.getAddress()))

    suspend fun voteBroadcast(id: String, optionIndex: Int): Result<CoordinatorClient.BroadcastPostDto> =
        coordinatorClient.voteBroadcast(id, mapOf("address" to wallet.getAddress(), "optionIndex" to optionIndex))

    /**
     * optionIndex is null for a reply without a chosen option.
     */
    suspend fun replyBroadcast(id: String, text: String, optionIndex: Int?): Result<CoordinatorClient.BroadcastPostDto> =
        coordinatorClient.replyBroadcast(
            id, mapOf("address" to wallet.getAddress(), "text" to text, "optionIndex" to optionIndex)
        )

    // ── Helpers ──────────────────────────────────────────────────────────

    /** The checks BlockValidator makes on each transaction: the signer key is the sender's and signed it. */
    private fun isWellFormed(tx: Transaction): Boolean {
        val signer = runCatching {
            // The hex key is turned into bytes two characters at a time. Malformed hex throws
            // inside runCatching and becomes null, which cannot equal the sender, so the check
            // fails.
            AddressUtils.publicKeyToAddress(tx.signerPublicKey.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        }.getOrNull()
        return signer == tx.fromAddress && SignatureVerifier.verify(tx.toBytesForSigning(), tx.signature, tx.signerPublicKey)
    }

    /** This device's first site-local IPv4 address, advertised to peers; null when there is none. */
    private fun localHostAddress(): String? = runCatching {
        // Any failure while listing interfaces gives null, and the heartbeat then sends no peer
        // host.
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
            ?.hostAddress
    }.getOrNull()

    companion object {
        const val P2P_PORT = 9333
        private const val HEARTBEAT_INTERVAL_MS = 10_000L
        private const val SYNC_INTERVAL_MS = 5_000L
        private const val STATUS_INTERVAL_MS = 10_000L
        /** Retry interval of the inviter registration and producer join transactions. */
        private const val CONTRACT_RETRY_MS = 600_000L
        private const val SYNC_PAGE_BLOCKS = 100
        private const val RACE_CACHE_BLOCKS = 8
        // The contract address whose balance estimateStakingNextMonth reads as the staking pool.
        private const val STAKING_CONTRACT = "SRMD1STAKINGREWARD0000000000000000000"
        /** The producer bond's unbond delay, as StateProcessor applies it. */
        private const val PRODUCER_UNBOND_SECONDS = 2_851_200L
    }
}
