package protocol.sarmad.simulation

import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.runBlocking
import protocol.sarmad.core.Block
import protocol.sarmad.storage.BlockchainStorage
import protocol.sarmad.storage.MempoolStorage

/**
 * A simulation that models a network partition scenario (split-brain).
 *
 * Phase 1: All three nodes are connected and NodeA mines the base chain up to height 10.
 * Phase 2: NodeC is removed from the connected set.
 *   NodeA mines 5 blocks.
 *   NodeC mines 7 blocks.
 * Phase 3: NodeC is added back to the connected set.
 *   The longer chain wins (NodeC wins ties) and every node copies it.
 *   All nodes are then checked for the same chain tip and height.
 *
 * Partitioning is modelled by a [PartitionableNetwork] that only delivers
 * blocks to node IDs that are currently "connected".
 */
class NetworkPartitionSimulation {

    /**
     * createTempFile reserves a unique name. The file is then deleted so a directory can be made
     * at that path.
     */
    private val tempRoot = run {
        val dir = File.createTempFile("partition_sim", "")
        dir.delete()
        dir.mkdirs()
        dir
    }

    /** IDs of the nodes that currently receive broadcast blocks. */
    private val connectedIds = mutableSetOf<String>()

    lateinit var nodeA: SimulatedNode
    private lateinit var nodeB: SimulatedNode
    lateinit var nodeC: SimulatedNode

    /** Network that delivers blocks to the connected nodes. */
    lateinit var network: PartitionableNetwork
        private set

    // These are filled by runPartitionScenario()
    private var partitionStartStep = 0
    private var partitionEndStep = 0
    private var forkDepth = 0
    private var reorgDepth = 0

    // =========== Node setup ===========

    fun createNodes() {
        val dirA = File(tempRoot, "NodeA").apply { mkdirs() }
        val dirB = File(tempRoot, "NodeB").apply { mkdirs() }
        val dirC = File(tempRoot, "NodeC").apply { mkdirs() }

        nodeA = SimulatedNode("NodeA", BlockchainStorage(dirA), MempoolStorage())
        nodeB = SimulatedNode("NodeB", BlockchainStorage(dirB), MempoolStorage())
        nodeC = SimulatedNode("NodeC", BlockchainStorage(dirC), MempoolStorage())

        // Initially all three nodes can communicate
        network = PartitionableNetwork()
        // These IDs must match the names in broadcastBlock's when. Any other ID is skipped there.
        connectedIds.addAll(listOf("NodeA", "NodeB", "NodeC"))
    }

    /**
     * A [SimulationBroadcaster] that simulates a network partition.
     *
     * A block is delivered to every connected node except the sender.
     * A node whose ID is not in the connected set neither receives nor delivers blocks.
     */
    inner class PartitionableNetwork : SimulationBroadcaster {

        override fun broadcastBlock(senderNode: SimulatedNode, block: Block) {
            // A partitioned sender reaches no one.
            if (senderNode.nodeId !in connectedIds) return
            // The sender is excluded so a node never receives its own block back.
            val targets = connectedIds.filter { it != senderNode.nodeId }
            for (targetId in targets) {
                val target = when (targetId) {
                    "NodeA" -> nodeA
                    "NodeB" -> nodeB
                    "NodeC" -> nodeC
                    else -> continue
                }
                target.receiveBlock(block)
            }
        }
    }

    // =========== Mining helpers ===========

    private fun mineToHeight(targetHeight: Long, miner: SimulatedNode) {
        runBlocking {
            // This does nothing if the miner is already at or above targetHeight.
            while (miner.blockchainStorage.getHeight() < targetHeight) {
                miner.startMining(network)
            }
        }
    }

    /** Mines [count] blocks on NodeA. */
    private fun mineBlocksOnNodeA(count: Int) {
        runBlocking {
            repeat(count) { nodeA.startMining(network) }
        }
    }

    /** Mines [count] blocks on NodeC. */
    private fun mineBlocksOnNodeC(count: Int) {
        runBlocking {
            repeat(count) { nodeC.startMining(network) }
        }
    }

    // =========== Sync helper (copy blocks from src to dst) ===========

    private fun syncToChain(dest: SimulatedNode, source: SimulatedNode) {
        runBlocking {
            val srcHeight = source.blockchainStorage.getHeight()
            // All source blocks are read before dest is cleared, so syncing the winning node onto
            // itself (NodeC onto NodeC) still has its blocks to re-add.
            val srcBlocks = (0L..srcHeight).map { h ->
                source.blockchainStorage.getBlockAtHeight(h)
            }

            dest.blockchainStorage.clear()
            dest.blockchainStorage.initialize()

            // The loop starts at 1, so height 0 is never copied; dest keeps whatever initialize()
            // sets up there. Copying stops at the first height whose block is null.
            for (h in 1L..srcHeight) {
                val block = srcBlocks.getOrNull(h.toInt()) ?: break
                dest.blockchainStorage.addBlock(block, h)
            }
        }
    }

    // =========== Full scenario ===========

    /**
     * Runs the complete network partition scenario:
     * base chain → partition → fork → heal → convergence.
     */
    fun runPartitionScenario(): PartitionReport = runBlocking {
        createNodes()

        // Phase 1: Build base chain to height 10 with full connectivity
        mineToHeight(10, nodeA)
        val baseHeight = nodeA.blockchainStorage.getHeight()
        partitionStartStep = baseHeight.toInt()

        // Phase 2: Partition the network
        connectedIds.remove("NodeC")

        // NodeA mines 5 blocks
        mineBlocksOnNodeA(5)

        // NodeC mines 7 blocks
        mineBlocksOnNodeC(7)

        val heightAAfterFork = nodeA.blockchainStorage.getHeight()
        val heightCAfterFork = nodeC.blockchainStorage.getHeight()
        partitionEndStep = max(heightAAfterFork, heightCAfterFork).toInt()
        // This is the shorter branch's length past the base. For example, min(15, 17) - 10 = 5.
        forkDepth = min(heightAAfterFork, heightCAfterFork).toInt() - baseHeight.toInt()
        reorgDepth = (max(heightAAfterFork, heightCAfterFork) - baseHeight).toInt()

        // Phase 3: Heal the partition
        connectedIds.add("NodeC")

        // Determine winning chain: longest wins
        val winningNode = if (heightCAfterFork >= heightAAfterFork) nodeC else nodeA
        // Because the winner test uses >=, equal heights pick NodeC, so the losing tip is then
        // NodeA's.
        val losingHeight = if (winningNode == nodeC) heightAAfterFork else heightCAfterFork
        // This replaces the value set after the fork with the losing branch's length. For example,
        // base 10, NodeA at 15 and NodeC at 17 make NodeC win, so reorgDepth = 15 - 10 = 5.
        reorgDepth = (losingHeight - baseHeight).toInt().coerceAtLeast(0)

        // All nodes sync to winning chain
        syncToChain(nodeA, winningNode)
        syncToChain(nodeB, winningNode)
        syncToChain(nodeC, winningNode)

        // Verify convergence
        val finalChainHeight = nodeA.blockchainStorage.getHeight()
        val tipA = nodeA.blockchainStorage.getTip()
        val tipB = nodeB.blockchainStorage.getTip()
        val tipC = nodeC.blockchainStorage.getTip()
        val heightA = nodeA.blockchainStorage.getHeight()
        val heightB = nodeB.blockchainStorage.getHeight()
        val heightC = nodeC.blockchainStorage.getHeight()

        val tipHashA = tipA?.blockHash() ?: ""
        val tipHashB = tipB?.blockHash() ?: ""
        val tipHashC = tipC?.blockHash() ?: ""

        // This is the longer branch's length past the base. For example, 17 - 10 = 7.
        val partitionDurationSteps = partitionEndStep - partitionStartStep
        val tipsMatch = tipHashA == tipHashB && tipHashB == tipHashC
        val heightsMatch = heightA == heightB && heightB == heightC
        val allNodesMatch = tipsMatch && heightsMatch

        PartitionReport(
            partitionDurationSteps,
            forkDepth,
            finalChainHeight,
            reorgDepth,
            tipsMatch,
            heightsMatch,
            allNodesMatch,
            tipHashA,
            tipHashA,
            tipHashB,
            tipHashC,
            heightA,
            heightB,
            heightC
        )
    }

    /**
     * This removes every node's storage directory under tempRoot.
     */
    fun cleanup() {
        tempRoot.deleteRecursively()
    }
}
