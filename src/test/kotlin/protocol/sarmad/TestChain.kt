package protocol.sarmad

import protocol.sarmad.core.Block
import protocol.sarmad.core.BlockTimeSchedule
import protocol.sarmad.core.MerkleTree
import protocol.sarmad.core.Transaction

/** A child of [tip] stamped 33 s later, holding [txs] with a matching count and merkle root. */
fun childOf(tip: Block, txs: List<Transaction> = emptyList()): Block = Block(
    header = tip.header.copy(
        previousBlockHash = tip.blockHash(),
        timestamp = tip.header.timestamp + BlockTimeSchedule.BLOCK_TIME_SECONDS,
        merkleRoot = MerkleTree.computeRoot(txs.map { it.txHash() }),
        transactionCount = txs.size,
    ),
    transactions = txs,
)
