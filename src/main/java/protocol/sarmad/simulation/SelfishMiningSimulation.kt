/*
 * Runs a three-node selfish-mining scenario on temporary on-disk storage and reports whether the
 * nodes converge. createNodes gives each node its own storage directory under one temp root and
 * builds two broadcasters that route blocks between nodes. runSelfishScenario mines a shared
 * prefix on the all-connected network, lets the selfish miner mine privately while an honest node
 * mines on the honest-only network, then copies the taller chain onto every node and compares tips
 * and heights. cleanup deletes the temp root afterwards.
 */
package protocol.sarmad.simulation

import java.io.File
import kotlinx.coroutines.runBlocking
import protocol.sarmad.core.Block
import protocol.sarmad.storage.BlockchainStorage
import protocol.sarmad.storage.MempoolStorage

class SelfishMiningSimulation {

    /**
     * The unique temp file is deleted and recreated as a directory, so each instance gets a fresh
     * root.
     */
    private val tempRoot = File.createTempFile("selfish_sim", "")
        .also { it.delete(); it.mkdirs() }

    private lateinit var honestA: SimulatedNode
    private lateinit var honestB: SimulatedNode
    private lateinit var selfishMiner: SimulatedNode

    private lateinit var honestNetwork: SimulationBroadcaster
    private lateinit var allConnectedNetwork: SimulationBroadcaster

    // Drops every block, so the selfish miner keeps its chain private.
    private val noOpBroadcaster = object : SimulationBroadcaster {
        override fun broadcastBlock(senderNode: SimulatedNode, block: Block) {
        }
    }

    private var forkDepth = 0
    private var reorgDepth = 0
    private var finalHeight = 0L

    /**
     * Delivers to every node except the sender, so during the shared prefix the selfish miner also
     * receives honest blocks.
     */
    private inner class AllConnectedNetwork : SimulationBroadcaster {
        override fun broadcastBlock(senderNode: SimulatedNode, block: Block) {
            listOf(honestA, honestB, selfishMiner)
                .filter { it.nodeId != senderNode.nodeId }
                .forEach { it.receiveBlock(block) }
        }
    }

    /**
     * Relays only between the two honest nodes; blocks from any other sender are dropped.
     */
    private inner class HonestOnlyNetwork : SimulationBroadcaster {
        override fun broadcastBlock(senderNode: SimulatedNode, block: Block) {
            if (senderNode.nodeId == "HonestNodeA") honestB.receiveBlock(block)
            if (senderNode.nodeId == "HonestNodeB") honestA.receiveBlock(block)
        }
    }

    private fun createNodes() {
        File(tempRoot, "HonestNodeA").apply { mkdirs() }.let {
            honestA = SimulatedNode("HonestNodeA", BlockchainStorage(it), MempoolStorage())
        }
        File(tempRoot, "HonestNodeB").apply { mkdirs() }.let {
            honestB = SimulatedNode("HonestNodeB", BlockchainStorage(it), MempoolStorage())
        }
        File(tempRoot, "SelfishMiner").apply { mkdirs() }.let {
            selfishMiner = SimulatedNode("SelfishMiner", BlockchainStorage(it), MempoolStorage())
        }
        honestNetwork = HonestOnlyNetwork()
        allConnectedNetwork = AllConnectedNetwork()
    }

    /**
     * The loop ends only when the miner's own height reaches targetHeight, so it relies on
     * startMining growing that height.
     */
    private fun mineToHeight(targetHeight: Long, miner: SimulatedNode, broadcaster: SimulationBroadcaster) = runBlocking {
        while (miner.blockchainStorage.getHeight() < targetHeight) {
            miner.startMining(broadcaster)
        }
    }

    // Replaces dest's chain with a copy of source's chain (genesis comes from initialize()).
    private fun syncToChain(dest: SimulatedNode, source: SimulatedNode) = runBlocking {
        val height = source.blockchainStorage.getHeight()
        // Indices run from 0 to height, so blocks[h] is the block at height h.
        val blocks = (0..height).map { source.blockchainStorage.getBlockAtHeight(it) }
        dest.blockchainStorage.clear()
        dest.blockchainStorage.initialize()
        for (h in 1..height) {
            // A missing block stops copying, leaving dest at the last contiguous height.
            dest.blockchainStorage.addBlock(blocks[h.toInt()] ?: break, h)
        }
    }

    fun runSelfishScenario(): SelfishReport = runBlocking {
        createNodes()

        mineToHeight(10L, honestA, allConnectedNetwork)

        val heightBeforeFork = honestA.blockchainStorage.getHeight()

        // None of these blocks are broadcast, so the honest nodes never see the private chain.
        repeat(4) { selfishMiner.startMining(noOpBroadcaster) }

        repeat(2) { honestA.startMining(honestNetwork) }

        val honestHeight = honestA.blockchainStorage.getHeight()
        val selfishHeight = selfishMiner.blockchainStorage.getHeight()

        // Example: a prefix of 10 and two honest blocks give 12 - 10 = 2; a negative difference
        // becomes 0.
        forkDepth = (honestHeight - heightBeforeFork).toInt().coerceAtLeast(0)
        reorgDepth = forkDepth

        // Ties go to the selfish chain, so selfish 14 against honest 12 picks the selfish miner.
        val longestChainNode = if (selfishHeight >= honestHeight) selfishMiner else honestA
        syncToChain(honestA, longestChainNode)
        syncToChain(honestB, longestChainNode)
        if (longestChainNode != selfishMiner) {
            syncToChain(selfishMiner, longestChainNode)
        } else {
            // The blocks are read before clear(), so a self-sync rebuilds the chain from that
            // snapshot.
            syncToChain(selfishMiner, selfishMiner)
        }

        finalHeight = honestA.blockchainStorage.getHeight()
        val hashA = honestA.blockchainStorage.getTip()?.blockHash()
        val hashB = honestB.blockchainStorage.getTip()?.blockHash()
        val hashSM = selfishMiner.blockchainStorage.getTip()?.blockHash()

        // This is also true when all three tips are null.
        val sameTip = hashA == hashB && hashB == hashSM
        val finalH = honestA.blockchainStorage.getHeight()
        val heightsMatch = finalH == honestB.blockchainStorage.getHeight() &&
            honestB.blockchainStorage.getHeight() == selfishMiner.blockchainStorage.getHeight()

        SelfishReport(
            forkDepth,
            reorgDepth,
            finalHeight,
            sameTip,
            heightsMatch,
            hashA ?: "",
        )
    }

    fun cleanup() {
        tempRoot.deleteRecursively()
    }
}
