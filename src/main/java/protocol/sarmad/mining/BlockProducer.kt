package protocol.sarmad.mining

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import protocol.sarmad.core.Block
import protocol.sarmad.core.BlockHeader
import protocol.sarmad.core.BlockTimeSchedule
import protocol.sarmad.core.Transaction

class BlockProducer(
    private val producerPublicKey: String
) {
    /**
     * Constructs a new block. No nonce is required; the skip depth is stored in the nonce field.
     */
    suspend fun produceBlock(
        previousBlockHash: String,
        previousBlockTimestampSeconds: Long,
        merkleRoot: String,
        transactions: List<Transaction>,
        skipDepth: Long = 0
    ): Block = withContext(Dispatchers.Default) {
        // derive exact timestamp
        val nextBlockTimestampSeconds = BlockTimeSchedule.nextBlockTimestamp(previousBlockTimestampSeconds)
        // The header stores the timestamp and networkTime in seconds, as the state, storage and
        // metrics read them. The all-f target is the maximum, so any 32-byte hash meets it. The
        // founder address stays empty here.
        val header = BlockHeader(
            version = 2,
            previousBlockHash = previousBlockHash,
            timestamp = nextBlockTimestampSeconds,
            networkTime = nextBlockTimestampSeconds,
            merkleRoot = merkleRoot,
            difficultyTarget = "f".repeat(64),
            nonce = skipDepth,
            minerPublicKey = producerPublicKey,
            transactionCount = transactions.size,
            founderAddress = ""
        )
        // Transactions go into the block unchanged, and transactionCount equals their size.
        return@withContext Block(header, transactions)
    }
}
