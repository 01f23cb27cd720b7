/*
 * Fetches blocks from peers through the injected requestBlock function, checks them and appends
 * them to storage one height at a time. Both processIncomingBlock and syncToTip accept a block
 * only if it extends the current tip, passes a BlockValidator built for the next height and passes
 * proof of work; they then store it and call onBlockApplied. syncToTip first walks backward from a
 * target hash to collect unknown blocks, then applies them oldest first. recoverMissingChain walks
 * backward the same way but only returns what it finds.
 */
package protocol.sarmad.network

import protocol.sarmad.consensus.BlockValidator
import protocol.sarmad.consensus.ProofOfWorkValidator
import protocol.sarmad.core.Block
import protocol.sarmad.storage.BlockchainStorage

class BlockSync(
    private val storage: BlockchainStorage,
    private val peerManager: PeerManager,
    private val requestBlock: suspend (String) -> Block?,
    private val onBlockApplied: (block: Block, height: Long) -> Unit
) {

    private val powValidator = ProofOfWorkValidator()

    suspend fun requestBlockByHash(blockHash: String): Block? {
        return requestBlock(blockHash)
    }

    suspend fun requestMissingBlock(blockHash: String): Block? {
        return requestBlock(blockHash)
    }

    suspend fun processIncomingBlock(block: Block): Boolean {
        val tip = storage.getTip() ?: return false

        // A block that does not build on the stored tip is rejected outright, as is any block when
        // storage has no tip.
        if (block.header.previousBlockHash != tip.blockHash()) {
            return false
        }

        val nextHeight = storage.getHeight() + 1

        val blockValidator = BlockValidator(nextHeight)
        val result = blockValidator.validate(block, tip)

        if (!result.valid) {
            return false
        }

        if (!powValidator.validate(block)) {
            return false
        }

        storage.addBlock(block, nextHeight)
        onBlockApplied(block, nextHeight)

        return true
    }

    suspend fun syncToTip(targetTipHash: String?): Boolean {
        val blocksToApply = mutableListOf<Block>()

        if (targetTipHash != null) {
            var currentHash: String? = targetTipHash

            while (currentHash != null) {
                val block = requestBlockByHash(currentHash) ?: break
                // The walk ends, keeping what it has collected, when a peer returns no block or
                // the wrong one, the block is already stored, or proof of work fails.
                if (block.blockHash() != currentHash) break
                val existing = storage.getBlock(block.blockHash())
                if (existing != null) break
                if (!powValidator.validate(block)) break

                // Inserting at index 0 keeps the list oldest first: walking C, B, A yields [A, B,
                // C].
                blocksToApply.add(0, block)
                currentHash = block.header.previousBlockHash

                if (currentHash == "0".repeat(64)) break
            }
        }

        var tip = storage.getTip() ?: return false
        var currentHeight = storage.getHeight()

        // Applying stops at the first block that fails to link or validate. The local tip and
        // height advance so that each block is checked against the one before it.
        for (block in blocksToApply) {
            if (block.header.previousBlockHash != tip.blockHash()) {
                break
            }

            val nextHeight = currentHeight + 1

            val blockValidator = BlockValidator(nextHeight)
            val result = blockValidator.validate(block, tip)

            if (!result.valid) break
            if (!powValidator.validate(block)) break

            storage.addBlock(block, nextHeight)
            tip = block
            currentHeight = nextHeight
            onBlockApplied(block, currentHeight)
        }

        // A null target gives false whenever a tip exists.
        return storage.getTip()?.blockHash() == targetTipHash
    }

    suspend fun recoverMissingChain(fromBlock: Block): List<Block> {
        val recovered = mutableListOf<Block>()
        var currentHash = fromBlock.header.previousBlockHash

        // Returns an empty list if the parent is already stored or cannot be fetched.
        while (currentHash != "0".repeat(64)) {
            val existing = storage.getBlock(currentHash)
            if (existing != null) break

            val block = requestMissingBlock(currentHash) ?: break
            if (block.blockHash() != currentHash) break
            if (!powValidator.validate(block)) break
            recovered.add(0, block)
            currentHash = block.header.previousBlockHash
        }

        return recovered
    }
}
