/*
 * A simulated chain participant that owns its block storage and mempool, and sets up the storage
 * when constructed. startMining builds an empty block on the local tip, validates it for the next
 * height, stores it, then hands it to the broadcaster. receiveBlock stores a peer block only if it
 * extends the local tip and passes validation. Each method blocks its caller with runBlocking
 * around the suspending storage calls.
 */
package protocol.sarmad.simulation

import kotlinx.coroutines.runBlocking
import protocol.sarmad.consensus.BlockValidator
import protocol.sarmad.core.Block
import protocol.sarmad.core.BlockHeader
import protocol.sarmad.core.BlockTimeSchedule
import protocol.sarmad.core.HashUtils
import protocol.sarmad.storage.BlockchainStorage
import protocol.sarmad.storage.MempoolStorage

data class SimulatedNode(
    val nodeId: String,
    val blockchainStorage: BlockchainStorage,
    val mempool: MempoolStorage = MempoolStorage()
) {
    /**
     * Storage is prepared before any mining or receiving can run. runBlocking is used because init
     * cannot suspend.
     */
    init {
        runBlocking {
            blockchainStorage.initialize()
        }
    }
    
    fun startMining(network: SimulationBroadcaster) {
        runBlocking {
            // With no tip, nothing is mined or broadcast.
            val tip = blockchainStorage.getTip() ?: return@runBlocking
            val nextHeight = blockchainStorage.getHeight() + 1
            
            // The new block is stamped 33 seconds after the current tip
            val timestamp = tip.header.timestamp + BlockTimeSchedule.BLOCK_TIME_SECONDS
            // The header carries the same time in seconds and in milliseconds; for example, 150 s
            // becomes 150000 ms.
            val timestampMillis = 1000L * timestamp
            val target = blockchainStorage.getDifficultyTarget()
            
            val header = BlockHeader(
                2,
                tip.blockHash(),
                timestampMillis,
                timestamp,
                HashUtils.sha3_256Hex(ByteArray(0)),
                target,
                0L,
                "",
                0,
                ""
            )
            
            val newBlock = Block(header, emptyList())
            
            // An invalid block is dropped silently: it is neither stored nor broadcast.
            val validation = BlockValidator(nextHeight).validate(newBlock, tip)
            if (validation.valid) {
                blockchainStorage.addBlock(newBlock, nextHeight)
                network.broadcastBlock(this@SimulatedNode, newBlock)
            }
        }
    }

    
    fun receiveBlock(block: Block) {
        runBlocking {
            val currentTip = blockchainStorage.getTip() ?: return@runBlocking
            val nextHeight = blockchainStorage.getHeight() + 1
            
            // Blocks that do not build on the local tip, such as fork or stale blocks, are
            // discarded, so this node never reorganizes.
            if (block.header.previousBlockHash != currentTip.blockHash()) {
                return@runBlocking
            }
            
            val result = BlockValidator(nextHeight).validate(block, currentTip)
            
            if (!result.valid) return@runBlocking
            
            blockchainStorage.addBlock(block, nextHeight)
        }
    }

    /**
     * Relays a block without validating or storing it locally.
     */
    fun broadcastBlock(block: Block, network: SimulationBroadcaster) {
        network.broadcastBlock(this, block)
    }
}
