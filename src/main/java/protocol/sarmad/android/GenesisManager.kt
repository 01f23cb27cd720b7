/*
 * Picks, restores and replaces the genesis block held in GenesisConfig, and wipes chain storage,
 * account state and mempool when the chain must restart. Each wipe runs in the same order: clear,
 * reset, clear, then setGenesis (only when the genesis changes), initialize and rememberGenesis.
 * The suspending methods run this disk work on the IO dispatcher and return the chosen genesis as
 * a Result.
 */
package protocol.sarmad.android

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import protocol.sarmad.core.Block
import protocol.sarmad.core.GenesisBlock
import protocol.sarmad.core.GenesisConfig
import protocol.sarmad.state.AccountStateDatabase
import protocol.sarmad.storage.BlockchainStorage
import protocol.sarmad.storage.MempoolStorage

class GenesisManager(
    private val storage: BlockchainStorage,
    private val stateDb: AccountStateDatabase,
    private val mempool: MempoolStorage
) {

    fun loadGenesis(): Block = GenesisConfig.GENESIS_BLOCK

    /**
     * A positive counter becomes the genesis timestamp, so counter 3 yields a block stamped 3.
     * Zero or a negative value reuses the configured genesis.
     */
    fun createGenesis(resetCounter: Long): Block =
        if (resetCounter > 0L) {
            GenesisBlock.createWithTimestamp(resetCounter)
        } else {
            GenesisConfig.GENESIS_BLOCK
        }

    suspend fun restorePersistedGenesis(): Block = withContext(Dispatchers.IO) {
        // When no genesis can be restored from disk (null), the configured genesis is used.
        storage.restoreGenesisConfigFromDisk() ?: GenesisConfig.GENESIS_BLOCK
    }

    /**
     * Wipes the local chain, account state and mempool while keeping the current genesis block.
     */
    suspend fun wipeChainKeepGenesis(): Result<Block> = withContext(Dispatchers.IO) {
        val genesis = GenesisConfig.GENESIS_BLOCK
        storage.clear()
        stateDb.reset()
        mempool.clear()
        storage.initialize()
        storage.rememberGenesis(genesis)
        Log.i(
            "SarmadGenesis",
            "Wiped local chain; keeping genesis timestamp=${genesis.header.timestamp} hash=${genesis.blockHash()}"
        )
        Result.success(genesis)
    }

    /**
     * Switches to a genesis block with the given timestamp, wiping local chain data
     * unless the current genesis already uses that timestamp.
     */
    suspend fun adoptNetworkGenesis(timestampSeconds: Long): Result<Block> = withContext(Dispatchers.IO) {
        if (timestampSeconds < 0L) {
            return@withContext Result.failure(IllegalArgumentException("invalid genesis timestamp"))
        }
        val local = GenesisConfig.GENESIS_BLOCK
        // A matching timestamp means the local chain already fits, so it returns without clearing
        // anything.
        if (local.header.timestamp == timestampSeconds) {
            return@withContext Result.success(local)
        }
        val aligned = GenesisBlock.createWithTimestamp(timestampSeconds)
        storage.clear()
        stateDb.reset()
        mempool.clear()
        // The new genesis is installed before storage is reinitialized and records it.
        GenesisConfig.setGenesis(aligned)
        storage.initialize()
        storage.rememberGenesis(aligned)
        Log.i(
            "SarmadGenesis",
            "Adopted network genesis timestamp=$timestampSeconds hash=${aligned.blockHash()}"
        )
        Result.success(aligned)
    }

    suspend fun resetGenesis(founderAuthorized: Boolean = false): Result<Block> = withContext(Dispatchers.IO) {
        // With the default false, the call fails before any data is wiped.
        if (!founderAuthorized) {
            return@withContext Result.failure(IllegalStateException("Reset Network is founder-only"))
        }
        storage.clear()
        stateDb.reset()
        mempool.clear()

        // The value read before the increment is used. A reading of 0 makes createGenesis fall
        // back to the configured genesis.
        val resetCounter = storage.getAndIncrementDevResetCounter()
        val genesis = createGenesis(resetCounter)
        Log.i(
            "SarmadGenesis",
            String.format(
                "Sarmad genesis initialized:%ntimestamp=%d%nhash=%s%nresetCounter=%d",
                genesis.header.timestamp,
                genesis.blockHash(),
                resetCounter
            )
        )
        GenesisConfig.setGenesis(genesis)
        storage.initialize()
        storage.rememberGenesis(genesis)
        Result.success(genesis)
    }
}
