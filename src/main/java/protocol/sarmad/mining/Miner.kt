/*
 * Searches for a proof-of-work nonce for a block whose header fields are fixed before the search
 * starts. mineBlock hashes a pipe-joined header string once with SHA3-256, then passes that hash
 * with rising nonces to MemoryHardPow until meetsTarget accepts one, and builds the block from the
 * winning nonce. The volatile isMining flag is shared with stopMining, which another caller can
 * clear to end the loop.
 */
package protocol.sarmad.mining

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import protocol.sarmad.core.Block
import protocol.sarmad.core.BlockHeader
import protocol.sarmad.core.HashUtils

class Miner(
    private val minerPublicKey: String,
    private val pow: MemoryHardPow = MemoryHardPow()
) {
    /**
     * Volatile, so a clear made by stopMining on another thread is seen by the running loop.
     */
    @Volatile var isMining = false
        private set

    /**
     * Mines a new block by trying nonces sequentially against the memory-hard PoW
     * until the difficulty target is met or mining is stopped.
     */
    suspend fun mineBlock(
        previousBlockHash: String,
        previousBlockTimestampSeconds: Long,
        merkleRoot: String,
        difficultyTarget: String,
        transactionCount: Int
    ): Block = withContext(Dispatchers.Default) {
        // The block time is one second after the parent, so a parent at 1000 gives 1001.
        val minerTimestamp = previousBlockTimestampSeconds + 1

        // The nonce is fixed at 0 here, so the header hash stays the same for every try, and the
        // candidate nonce only enters through pow.compute.
        val headerBytes = buildHeaderBytes(
            previousBlockHash, minerTimestamp * 1000, minerTimestamp, merkleRoot, 
            difficultyTarget, 0L, transactionCount
        )
        val blockHeaderHash = HashUtils.sha3_256(headerBytes)
        var nonce = 0L

        isMining = true
        try {
            while (isMining) {
                // Each pass runs one full Argon2id computation, so a stop request is only noticed
                // between passes.
                val powHash = pow.compute(blockHeaderHash, nonce)

                // Compares bytes from first to last, and a hash exactly equal to the target is
                // accepted.
                if (pow.meetsTarget(powHash, difficultyTarget)) {
                    // Success
                    val header = BlockHeader(
                        version = 2,
                        previousBlockHash = previousBlockHash,
                        timestamp = minerTimestamp,
                        networkTime = minerTimestamp,
                        merkleRoot = merkleRoot,
                        difficultyTarget = difficultyTarget,
                        nonce = nonce,
                        minerPublicKey = minerPublicKey,
                        transactionCount = transactionCount,
                        founderAddress = ""
                    )
                    return@withContext Block(header, emptyList()) 
                }

                nonce++
            }
            // Reached only when isMining was cleared before any nonce met the target.
            throw IllegalStateException("Mining stopped")
        } finally {
            // Resets the flag whether the loop returned a block, was stopped, or the coroutine was
            // cancelled.
            isMining = false
        }
    }

    fun stopMining() {
        isMining = false
    }

    private fun buildHeaderBytes(
        prevHash: String,
        networkTime: Long,
        timestamp: Long,
        merkleRoot: String,
        difficultyTarget: String,
        nonce: Long,
        txCount: Int
    ): ByteArray {
        val headerString = "$prevHash|$networkTime|$timestamp|$merkleRoot|$difficultyTarget|$nonce|$minerPublicKey|$txCount|"
        return headerString.toByteArray()
    }
}
