package protocol.sarmad.simulation

import java.io.File
import kotlinx.coroutines.runBlocking
import protocol.sarmad.consensus.BlockValidator
import protocol.sarmad.core.Block
import protocol.sarmad.core.BlockHeader
import protocol.sarmad.core.BlockTimeSchedule
import protocol.sarmad.core.HashUtils
import protocol.sarmad.core.MerkleTree
import protocol.sarmad.core.ProtocolConstants
import protocol.sarmad.core.Transaction
import protocol.sarmad.storage.BlockchainStorage
import protocol.sarmad.storage.MempoolStorage
import protocol.sarmad.wallet.WalletCrypto

/**
 * Simulates a TX flood attack against a 3-node local simulation.
 *
 * Scenario:
 *   1. Three nodes are set up (A, B, C) and Node A mines until its chain
 *      reaches height 10.
 *   2. Node A receives 5,000 transactions from a single "attacker" wallet.
 *      All transactions have distinct nonces and are individually signed.
 *   3. Node A mines 20 more blocks, pulling from its own mempool.
 *   4. Reports:
 *      - Whether Node A's mempool peak stayed at or below 3,333.
 *      - Whether Nodes A, B and C agree on the same chain tip hash and height.
 */
class TransactionFloodSimulation {

    /**
     * A unique temp file name is reserved, then swapped for a directory of the same name, so each
     * run gets its own fresh root.
     */
    private val tempRoot = File.createTempFile("flood_sim", "").apply {
        delete()
        mkdirs()
    }

    private lateinit var nodeA: SimulatedNode
    private lateinit var nodeB: SimulatedNode
    private lateinit var nodeC: SimulatedNode
    private lateinit var network: SimulationBroadcaster

    private var initialMempoolSize = 0
    private var peakMempoolSize = 0
    private var rejectedTransactions = 0
    private var blocksMinedDuringFlood = 0
    private var finalMempoolSize = 0

    /**
     * A single deterministic "attacker" wallet used only in this simulation
     * to sign the 5,000-transaction flood against Node A.
     */
    private val floodSeed = "transaction-flood-simulation-seed".toByteArray(Charsets.UTF_8)
    /**
     * Built from a fixed seed, so the key pair and address are the same on every run.
     */
    private val attackerKeyPair: WalletCrypto.KeyPair = WalletCrypto.generateKeyPairFromSeed(floodSeed)
    private val attackerAddress = WalletCrypto.publicKeyToAddress(attackerKeyPair.publicKey)
    /** Recipient for flood transactions. */
    private val dummyToAddress = "SRMD1DUMMY0000000000000000000000000000"

    /**
     * Each node stores its chain in its own folder and has its own mempool. Only Node A gets the
     * flood; B and C see it only through broadcast blocks.
     */
    private fun createNodes() {
        val nodeADir = File(tempRoot, "NodeA").apply { mkdirs() }
        val nodeBDir = File(tempRoot, "NodeB").apply { mkdirs() }
        val nodeCDir = File(tempRoot, "NodeC").apply { mkdirs() }

        nodeA = SimulatedNode("NodeA", BlockchainStorage(nodeADir), MempoolStorage())
        nodeB = SimulatedNode("NodeB", BlockchainStorage(nodeBDir), MempoolStorage())
        nodeC = SimulatedNode("NodeC", BlockchainStorage(nodeCDir), MempoolStorage())
        network = FullNetwork()
    }

    /**
     * Builds a signed, dummy transaction from the flood attacker wallet with an
     * amount and fee of 1. The nonce is taken from [nonce] so every transaction
     * is distinct.
     */
    private fun createDummyTransaction(nonce: Int): Transaction {
        val tx = Transaction(
            fromAddress = attackerAddress,
            toAddress = dummyToAddress,
            amount = 1L,
            gasFee = 1L,
            timestamp = nonce.toLong(),
            signature = "",
            signerPublicKey = attackerKeyPair.publicKeyHex()
        )
        // The signed bytes come from the copy whose signature is still empty; the signature is
        // attached afterwards.
        val signBytes = tx.toBytesForSigning()
        val sig = WalletCrypto.sign(signBytes, attackerKeyPair.privateKey, attackerKeyPair.publicKey)
        // Two lowercase hex digits per byte.
        return tx.copy(signature = sig.joinToString("") { "%02x".format(it) })
    }

    /**
     * Mines a block on [miner] that pulls transactions straight from its own
     * mempool (instead of from a test-provided list, the way
     * [SimulatedNode.mineBlock] does). The header is built deterministically,
     * with no randomness.
     *
     * Returns true only if the block built successfully validated and was added
     * to [miner]'s own chain (and broadcast to the other nodes).
     */
    private fun mineBlockWithMempool(miner: SimulatedNode, maxTxs: Int = 200): Boolean = runBlocking {
        // With no tip there is nothing to build on, so no block is made.
        val tip = miner.blockchainStorage.getTip() ?: return@runBlocking false
        val height = miner.blockchainStorage.getHeight() + 1
        val blockSizeLimit = ProtocolConstants.getBlockSizeLimit(height)

        val mempoolTxs = miner.mempool.getAll()
        val chosen = mutableListOf<Transaction>()
        var runningSize = 0
        // Takes mempool entries in order and stops at the first one that would go past the size
        // limit. Smaller entries after it are not tried.
        for (tx in mempoolTxs) {
            if (chosen.size >= maxTxs) break
            val txSize = tx.sizeBytes()
            if (runningSize + txSize > blockSizeLimit) break
            chosen.add(tx)
            runningSize += txSize
        }

        // Stamped as SimulatedNode.startMining stamps its blocks: for example, a tip timestamp of
        // 1,000 s gives 1,033 s in the timestamp field and 1,033,000 ms in networkTime.
        val blockTimestamp = tip.header.timestamp + BlockTimeSchedule.BLOCK_TIME_SECONDS
        val blockTimestampMs = blockTimestamp * 1000L
        val difficultyTarget = miner.blockchainStorage.getDifficultyTarget()
        val txHashes = chosen.map { it.txHash() }
        // With no transactions, the root is the SHA3-256 of zero bytes rather than a call to
        // computeRoot with an empty list.
        val merkleRoot = if (txHashes.isEmpty()) HashUtils.sha3_256Hex(ByteArray(0)) else MerkleTree.computeRoot(txHashes)

        // The nonce is fixed at 0 and never searched, so a block that fails validation is not
        // retried here.
        val header = BlockHeader(
            version = 2,
            previousBlockHash = tip.blockHash(),
            timestamp = blockTimestamp,
            networkTime = blockTimestampMs,
            merkleRoot = merkleRoot,
            difficultyTarget = difficultyTarget,
            nonce = 0L,
            minerPublicKey = "",
            transactionCount = chosen.size,
            founderAddress = ""
        )
        val block = Block(header = header, transactions = chosen)

        // Validate before adding to the miner's own chain.
        val validationResult = BlockValidator(height).validate(block, tip)
        // On failure, the chain, mempool and peers are all left untouched.
        if (!validationResult.valid) return@runBlocking false

        // Transactions leave the mempool only after the block is stored, and peers hear of it
        // last.
        miner.blockchainStorage.addBlock(block, height)
        miner.mempool.removeAll(chosen.map { it.txHash() })
        network.broadcastBlock(miner, block)
        true
    }

    /**
     * Runs the full flood scenario end-to-end and returns a report of the
     * observed mempool sizes and node agreement.
     */
    fun runFloodScenario(): FloodReport = runBlocking {
        createNodes()

        // Step 1 — mine on Node A until its chain reaches height 10.
        while (nodeA.blockchainStorage.getHeight() < 10) {
            // The loop ends only once Node A's height reaches 10.
            nodeA.startMining(network)
        }

        // Step 2 — flood Node A with 5,000 transactions from one attacker wallet,
        // tracking the largest mempool size seen along the way.
        initialMempoolSize = nodeA.mempool.size()
        // The peak is sampled after every add, so a size that grows and then shrinks within the
        // loop is still caught.
        peakMempoolSize = initialMempoolSize

        val floodCount = 5_000
        var acceptedCount = 0
        for (nonce in 0 until floodCount) {
            val tx = createDummyTransaction(nonce)
            val accepted = nodeA.mempool.add(tx)
            if (accepted) acceptedCount++ else rejectedTransactions++

            val currentSize = nodeA.mempool.size()
            if (currentSize > peakMempoolSize) peakMempoolSize = currentSize
        }

        // Step 3 — Node A mines 20 more blocks, pulling from ITS OWN mempool
        // (not a test-supplied list). Each block must pass BlockValidator
        // before it is accepted.
        blocksMinedDuringFlood = 0
        // These are 20 attempts; only successful ones are counted. At 200 per block, at most 4,000
        // transactions can leave the mempool.
        repeat(20) {
            val mined = mineBlockWithMempool(nodeA, maxTxs = 200)
            if (mined) blocksMinedDuringFlood++
        }
        finalMempoolSize = nodeA.mempool.size()

        val nodeATipHash = nodeA.blockchainStorage.getTip()?.blockHash() ?: ""
        val nodeBTipHash = nodeB.blockchainStorage.getTip()?.blockHash() ?: ""
        val nodeCTipHash = nodeC.blockchainStorage.getTip()?.blockHash() ?: ""
        val nodeAHeight = nodeA.blockchainStorage.getHeight()
        val nodeBHeight = nodeB.blockchainStorage.getHeight()
        val nodeCHeight = nodeC.blockchainStorage.getHeight()

        FloodReport(
            initialMempoolSize,
            peakMempoolSize,
            rejectedTransactions,
            blocksMinedDuringFlood,
            finalMempoolSize,
            peakMempoolSize <= 3333,
            nodeATipHash == nodeBTipHash && nodeBTipHash == nodeCTipHash,
            nodeAHeight == nodeBHeight && nodeBHeight == nodeCHeight,
            nodeATipHash,
            nodeBTipHash,
            nodeCTipHash,
            nodeAHeight,
            nodeBHeight,
            nodeCHeight
        )
    }

    /**
     * runFloodScenario does not call this, so the caller must.
     */
    fun cleanup() {
        tempRoot.deleteRecursively()
    }

    /** Broadcasts a mined block to every node except the one that mined it. */
    private inner class FullNetwork : SimulationBroadcaster {
        override fun broadcastBlock(senderNode: SimulatedNode, block: Block) {
            // Senders are matched by nodeId, so each node needs a distinct id.
            listOf(nodeA, nodeB, nodeC)
                .filter { it.nodeId != senderNode.nodeId }
                .forEach { it.receiveBlock(block) }
        }

    }
}
