package protocol.sarmad.storage

import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import protocol.sarmad.consensus.DifficultyAdjustment
import protocol.sarmad.core.Block
import protocol.sarmad.core.GenesisBlock
import protocol.sarmad.core.GenesisConfig

/**
 * Block storage on disk with a bounded in-memory height→hash index.
 */
class BlockchainStorage(private val dataDir: File) {

    private val mutex = Mutex()
    private val blocksDir = File(dataDir, "blocks")
    private val chainFile = File(dataDir, "chain_state.json")
    private val devResetCounterFile = File(dataDir, "dev_reset_counter")
    /**
     * Unknown fields in stored JSON are ignored rather than failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Serializable chain state. */
    @Serializable
    data class ChainState(
        var tipHash: String = "",
        var height: Long = 0L,
        var difficultyTarget: String = "f".repeat(64),
        /** Hash of the genesis block; empty if unknown. */
        var genesisHash: String = "",
        /** Timestamp of that genesis block (used to rebuild [GenesisBlock.createWithTimestamp] if the file is missing); -1 if unknown. */
        var genesisTimestamp: Long = -1L
    )

    /** In-memory cache of current state; reset by clearing the storage. */
    private var cachedState: ChainState? = null

    init {
        blocksDir.mkdirs()
    }

    /** Incremental counter stored in a tiny file.
     *  Uses mutex to serialize read-increment-write across coroutines. */
    suspend fun getAndIncrementDevResetCounter(): Long = mutex.withLock {
        val current = if (devResetCounterFile.exists()) devResetCounterFile.readText().toLongOrNull() ?: 0L else 0L
        // A counter that is unreadable or outside 0..1,000,000 restarts, so the next value is 1.
        val raw = if (current in 0..1_000_000L) current else 0L
        val next = raw + 1L
        devResetCounterFile.writeText(next.toString())
        next
    }

    /** Initialize storage. Returns genesis block (loads from disk if already set up). */
    suspend fun initialize(): Block {
        mutex.withLock {
            // The presence of chain_state.json alone decides whether this is a first run.
            return if (!chainFile.exists()) {
                val genesis = GenesisConfig.GENESIS_BLOCK
                saveBlock(genesis, 0)
                saveState(ChainState(
                    tipHash = genesis.blockHash(),
                    height = 0,
                    difficultyTarget = "f".repeat(64),
                    genesisHash = genesis.blockHash(),
                    genesisTimestamp = genesis.header.timestamp
                ))
                genesis
            } else {
                ensureGenesisMetaUnlocked()
                loadGenesis()
            }
        }
    }

    /** Load the stored genesis block, falling back to the configured genesis. */
    private fun loadGenesis(): Block {
        return findGenesisBlockUnlocked() ?: GenesisConfig.GENESIS_BLOCK
    }

    /**
     * Reload or restore [GenesisConfig.GENESIS_BLOCK] from persisted chain state.
     */
    suspend fun restoreGenesisConfigFromDisk(): Block? = mutex.withLock {
        ensureGenesisMetaUnlocked()
        val state = loadState()
        val fromDisk = state.genesisHash.ifBlank { null }?.let { loadBlock(it) }
        if (fromDisk != null) {
            if (GenesisConfig.GENESIS_BLOCK_HASH != fromDisk.blockHash()) {
                GenesisConfig.setGenesis(fromDisk)
            }
            return fromDisk
        }
        // A timestamp of -1 means unknown; genesis is rebuilt only when the stored timestamp
        // differs from the configured one.
        if (state.genesisTimestamp >= 0 && GenesisConfig.GENESIS_BLOCK.header.timestamp != state.genesisTimestamp) {
            val g = GenesisBlock.createWithTimestamp(state.genesisTimestamp)
            GenesisConfig.setGenesis(g)
            state.genesisHash = g.blockHash()
            saveBlock(g, 0)
            saveState(state)
            return g
        }
        return null
    }

    /** Persist the genesis hash and timestamp in chain state. */
    suspend fun rememberGenesis(genesis: Block) = mutex.withLock {
        val state = loadState()
        state.genesisHash = genesis.blockHash()
        state.genesisTimestamp = genesis.header.timestamp
        saveState(state)
    }

    /** Call while holding [mutex]; fills genesisHash/timestamp from disk when missing. */
    private fun ensureGenesisMetaUnlocked() {
        val state = loadState()
        if (state.genesisHash.isNotBlank() && state.genesisTimestamp >= 0) return
        findGenesisBlockUnlocked()?.let { g ->
            state.genesisHash = g.blockHash()
            state.genesisTimestamp = g.header.timestamp
            saveState(state)
        }
    }

    /** Find genesis block (previousHash zeros). Call while holding [mutex]. */
    private fun findGenesisBlockUnlocked(): Block? {
        val state = loadState()
        if (state.genesisHash.isNotBlank()) {
            loadBlock(state.genesisHash)?.let { return it }
        }
        // Try configured genesis hash
        loadBlock(GenesisConfig.GENESIS_BLOCK_HASH)?.let { return it }
        // Scan blocks for previousHash == zeros
        val zeros = "0".repeat(64)
        // listFiles order is unspecified; the first block found with an all-zero previous hash is
        // returned.
        blocksDir.listFiles()?.forEach { f ->
            if (f.isFile && f.name.endsWith(".json")) {
                val b = loadBlock(f.nameWithoutExtension)
                if (b != null && b.header.previousBlockHash == zeros) return b
            }
        }
        return null
    }

    /**
     * Caller must hold mutex. Cache and index are cleared so later reads see the empty disk state.
     */
    private fun clearUnlocked() {
        cachedState = null
        heightIndex.clear()
        heightIndexBuilt = false
        blocksDir.listFiles()?.forEach { f ->
            if (f.isDirectory) {
                f.deleteRecursively()
            } else {
                f.delete()
            }
        }
        if (chainFile.exists()) {
            if (!chainFile.delete()) {
                // If the first delete fails, the file is emptied and deleted again; an empty file
                // decodes to the default ChainState.
                runCatching { chainFile.writeText("") }
                chainFile.delete()
            }
        }
    }

    /** Wipe blocks and chain state, then re-create genesis. */
    suspend fun reset(): Block {
        // Kotlin's Mutex is not reentrant, so the lock is released before initialize() takes it
        // again; another coroutine may run in between.
        mutex.withLock { clearUnlocked() }
        return initialize()
    }

    /**
     * Wipe blocks/state without creating genesis.
     */
    suspend fun clear() = mutex.withLock { clearUnlocked() }

    suspend fun getTip(): Block? = mutex.withLock {
        val state = loadState()
        if (state.tipHash.isEmpty()) null else loadBlock(state.tipHash)
    }

    suspend fun getHeight(): Long = mutex.withLock { loadState().height }

    suspend fun getDifficultyTarget(): String = mutex.withLock { loadState().difficultyTarget }

    /**
     * Add a block to the chain. Returns false if the block is already the tip at that height,
     * or if its height or previousBlockHash doesn't chain.
     */
    suspend fun addBlock(block: Block, height: Long): Boolean {
        mutex.withLock {
            val state = loadState()
            val hash = block.blockHash()
            // Re-adding the current tip at its own height is reported as not added.
            if (state.tipHash == hash && state.height == height) return false
            // Verify chain continuity: new block's height must be current+1
            if (height != state.height + 1) return false
            // Verify previousBlockHash matches current tip (skipped when there is no tip)
            if (state.tipHash.isNotEmpty() &&
                block.header.previousBlockHash != state.tipHash) return false

            saveBlock(block, height)
            state.tipHash = hash
            state.height = height
            state.difficultyTarget = block.header.difficultyTarget
            // Genesis metadata missing from state is filled in here and saved with this block.
            if (state.genesisHash.isBlank() || state.genesisTimestamp < 0L) {
                findGenesisBlockUnlocked()?.let { g ->
                    state.genesisHash = g.blockHash()
                    state.genesisTimestamp = g.header.timestamp
                }
            }

            // Retarget every 333 blocks
            if (height % 333L == 0L && height >= 333L) {
                // Runs only at heights 333, 666, 999 and so on; at 666, elapsed is the tip
                // timestamp minus the timestamp of block 333.
                val tip = loadBlock(state.tipHash) ?: block
                // state is the object held in cachedState, so its height is already raised here
                // and the lookup 333 below the new tip is in range before saveState runs.
                val prevEpochBlock = getBlockAtHeightUnlocked(height - 333L)
                if (prevEpochBlock != null) {
                    val elapsed = tip.header.timestamp - prevEpochBlock.header.timestamp
                    state.difficultyTarget = DifficultyAdjustment.adjustDifficulty(
                        tip.header.difficultyTarget, elapsed, 10989L)
                }
            }

            saveState(state)
            rememberHeightUnlocked(height, hash)
            pruneIfNeeded(height)
            return true
        }
    }

    /** Call while holding [mutex]. */
    private fun getBlockAtHeightUnlocked(height: Long): Block? {
        if (height > loadState().height) return null
        // Height 0 never returns null: stored genesis, then the configured hash, then the
        // configured block.
        if (height == 0L) return findGenesisBlockUnlocked() ?: loadBlock(GenesisConfig.GENESIS_BLOCK_HASH) ?: GenesisConfig.GENESIS_BLOCK

        // Build index lazily for recent window (bounded memory + disk walk)
        ensureHeightIndexUnlocked()
        // An indexed hash whose file is gone falls through to the backward walk.
        heightIndex[height]?.let { hash ->
            loadBlock(hash)?.let { return it }
        }
        // Walk backwards from tip
        var block = loadBlock(loadState().tipHash) ?: return null
        var h = loadState().height
        // Cost grows with the distance from the tip, one file read per step.
        while (h > height) {
            block = loadBlock(block.header.previousBlockHash) ?: return null
            h--
        }
        return if (h == height) block else null
    }

    suspend fun getBlock(hash: String): Block? = mutex.withLock { loadBlock(hash) }

    suspend fun getBlockAtHeight(height: Long): Block? = mutex.withLock { getBlockAtHeightUnlocked(height) }

    /**
     * Truncate the chain state to [height] by walking back through previousBlockHash links.
     * Blocks beyond the rewound height stay on disk; only the tip pointer moves.
     */
    suspend fun rewindToHeight(height: Long): Boolean {
        mutex.withLock {
            val state = loadState()
            if (height < 0 || height > state.height) return false
            if (height == state.height) return true
            val target = getBlockAtHeightUnlocked(height) ?: return false
            state.tipHash = target.blockHash()
            state.height = height
            // A blank target on the target block keeps the previous target.
            state.difficultyTarget = target.header.difficultyTarget.ifBlank { state.difficultyTarget }
            saveState(state)
            // Entries above the new tip are dropped; the index stays marked built.
            heightIndex.keys.removeAll { it > height }
            return true
        }
    }

    /**
     * Install a checkpoint as the new local base.
     * Wipes existing chain data and stores the configured genesis plus [tipBlock]
     * at [height] so the node can accept future blocks building on that checkpoint.
     */
    suspend fun installCheckpoint(tipBlock: Block, height: Long): Boolean = mutex.withLock {
        // Height 0 is rejected because it would replace genesis.
        if (height <= 0) return false
        val tipHash = tipBlock.blockHash()

        clearUnlocked()
        // Store the configured genesis as height 0 base.
        val realGenesis = GenesisConfig.GENESIS_BLOCK
        saveBlock(realGenesis, 0)
        saveBlock(tipBlock, height)

        val target = tipBlock.header.difficultyTarget.ifBlank { "f".repeat(64) }
        saveState(ChainState(
            genesisHash = realGenesis.blockHash(),
            genesisTimestamp = realGenesis.header.timestamp,
            tipHash = tipHash,
            height = height,
            difficultyTarget = target
        ))
        // Marked built so no lazy walk runs; other heights fall back to the backward walk, which
        // returns null once a link is missing.
        heightIndexBuilt = true
        heightIndex[height] = tipHash
        return true
    }

    // ── In-memory height index (bounded) ──────────────────────────────────────

    private val heightIndex = HashMap<Long, String>()
    private var heightIndexBuilt = false

    /** Build heightIndex lazily, only for recent heights (up to HEIGHT_INDEX_WINDOW). */
    private fun ensureHeightIndexUnlocked() {
        if (heightIndexBuilt) return
        heightIndexBuilt = true
        val state = loadState()
        if (state.tipHash.isEmpty() || state.height <= 0) return
        // At tip 60,000 the index covers 10,001..60,000; at tip 100 it covers 1..100. Height 0 is
        // never indexed.
        val min = maxOf(1L, state.height - HEIGHT_INDEX_WINDOW + 1)
        var hash = state.tipHash
        var h = state.height
        while (h >= min && hash.isNotEmpty()) {
            heightIndex[h] = hash
            // Stops before reading the block at min, since its parent is outside the window.
            if (h == min) break
            val block = loadBlock(hash) ?: break
            hash = block.header.previousBlockHash
            h--
        }
    }

    private fun rememberHeightUnlocked(height: Long, hash: String) {
        // Before the first lazy build, nothing is recorded; that build walks from the tip and will
        // include this height.
        if (!heightIndexBuilt) return
        heightIndex[height] = hash
        // Adding height 60,000 drops 10,000, so consecutive appends keep the index at 50,000
        // entries.
        val cutoff = height - HEIGHT_INDEX_WINDOW
        heightIndex.remove(cutoff)
    }

    /** Prune blocks more than 333,333 heights below the current height from disk. */
    private fun pruneIfNeeded(currentHeight: Long) {
        // At height 400,000 the cutoff is 66,667, and any stored block whose computed height is 0
        // through 66,666 is deleted.
        if (currentHeight <= 333_333L) return
        val cutoffHeight = currentHeight - 333_333L
        // Every height is computed before any file is deleted, since a deleted ancestor would
        // leave later blocks without a height.
        val heights = blocksDir.listFiles()?.associateWith { f -> loadBlock(f.nameWithoutExtension)?.let { getBlockHeight(it) } }
        heights?.forEach { (f, h) ->
            if (h != null && h in 0 until cutoffHeight) f.delete()
        }
    }

    private fun getBlockHeight(block: Block): Long {
        // Height is the number of links back to the block whose previous hash is all zeros; -1 if
        // this block or any ancestor is not on disk.
        var b = loadBlock(block.blockHash()) ?: return -1
        var h = 0L
        while (b.header.previousBlockHash != "0".repeat(64)) {
            b = loadBlock(b.header.previousBlockHash) ?: return -1
            h++
        }
        return h
    }

    // ── File I/O ──────────────────────────────────────────────────────────────

    private fun saveBlock(block: Block, height: Long) {
        // Files are named by block hash, so saving the same block again overwrites it.
        File(blocksDir, "${block.blockHash()}.json").let { f ->
            json.encodeToString(Block.serializer(), block).also { f.writeText(it) }
        }
        // Do not update heightIndex here; it's rebuilt lazily if needed.
    }

    private fun loadBlock(hash: String): Block? {
        val f = File(blocksDir, "$hash.json")
        if (!f.exists()) return null
        // A missing or undecodable file is treated as an absent block.
        return try { json.decodeFromString(Block.serializer(), f.readText()) }
        catch (_: Exception) { null }
    }

    private fun saveState(state: ChainState) {
        cachedState = state
        chainFile.writeText(json.encodeToString(ChainState.serializer(), state))
    }

    private fun loadState(): ChainState {
        // Returns the cached instance itself, so any field a caller changes is seen by later
        // loadState calls, even before it is saved.
        cachedState?.let { return it }
        // Missing or corrupt state yields defaults: empty tip, height 0 and an all-f target.
        val state = if (!chainFile.exists()) ChainState()
        else try { json.decodeFromString(ChainState.serializer(), chainFile.readText()) }
        catch (_: Exception) { ChainState() }
        cachedState = state
        return state
    }

    private companion object {
        /** Keep last N blocks in heightIndex for fast lookup. */
        const val HEIGHT_INDEX_WINDOW = 50_000L
    }
}
