/*
 * Holds the process-wide genesis block, which starts as the genesis for timestamp 0. Changes go
 * only through setGenesis, and @Volatile lets other threads see a replacement.
 */
package protocol.sarmad.core

/** The genesis block in use; replaced by [setGenesis] on a reset or an adopted network genesis. */
object GenesisConfig {
    /** Default genesis timestamp; GenesisManager.createGenesis falls back to it for a counter of 0. */
    const val GENESIS_TIMESTAMP = 0L

    @Volatile
    var GENESIS_BLOCK: Block = GenesisBlock.createWithTimestamp(GENESIS_TIMESTAMP)
        private set

    /**
     * Recomputed on every read, so it always matches the current block.
     */
    val GENESIS_BLOCK_HASH: String
        get() = GENESIS_BLOCK.blockHash()

    fun setGenesis(block: Block) {
        GENESIS_BLOCK = block
    }
}
