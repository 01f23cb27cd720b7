/*
 * Builds a genesis block from a single timestamp, which is used as both the network time and the
 * block time. All other fields are fixed, so any two callers given the same timestamp get the same
 * genesis hash.
 */
package protocol.sarmad.core

object GenesisBlock {
    /**
     * The genesis block for a timestamp: all-zero previous hash, no transactions, maximum target
     * and the "genesis" placeholder as miner key. Same timestamp, same block and hash.
     */
    fun createWithTimestamp(timestamp: Long): Block = Block(
        header = BlockHeader(
            version = 2,
            previousBlockHash = "0".repeat(64),
            networkTime = timestamp,
            timestamp = timestamp,
            merkleRoot = MerkleTree.computeRoot(emptyList()),
            difficultyTarget = "f".repeat(64),
            nonce = 0L,
            minerPublicKey = "genesis",
            transactionCount = 0,
            founderAddress = ""
        ),
        transactions = emptyList()
    )
}
