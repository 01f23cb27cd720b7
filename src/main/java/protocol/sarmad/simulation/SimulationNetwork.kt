/*
 * Runs two single-node mining scenarios one after another and prints each node's final chain
 * height and tip header fields. Each scenario registers its node in a shared list, and
 * broadcastBlock relays a block to every other registered node. Node A stays registered while
 * Scenario D runs, so any block broadcast during D also reaches A.
 */
package protocol.sarmad.simulation

import java.io.File
import kotlinx.coroutines.runBlocking
import protocol.sarmad.core.Block
import protocol.sarmad.storage.BlockchainStorage

class SimulationNetwork : SimulationBroadcaster {
    private val nodes = mutableListOf<SimulatedNode>()
    private var forkCount = 0
    private var maxReorgDepth = 0

    fun addNode(node: SimulatedNode) {
        nodes.add(node)
    }

    override fun broadcastBlock(senderNode: SimulatedNode, block: Block) {
        // Nodes are matched by nodeId, so nodes sharing an id never receive each other's blocks.
        nodes.filter { it.nodeId != senderNode.nodeId }.forEach { it.receiveBlock(block) }
    }

    fun getForkCount() = forkCount
    fun getMaxReorgDepth() = maxReorgDepth

    fun runSimulation(steps: Int = 20) {
        // Blocks the calling thread until both scenarios finish, with A completing before D
        // starts.
        runBlocking {
            runScenarioA()
            runScenarioD()
        }
    }

    suspend fun runScenarioA() {
        val nodeA = SimulatedNode("A", BlockchainStorage(File("sim-node-A")))
        addNode(nodeA)
        repeat(20) {
            nodeA.startMining(this)
        }
        val heightA = nodeA.blockchainStorage.getHeight()
        val blockA = nodeA.blockchainStorage.getTip()
        // A null tip prints nothing.
        blockA?.let {
            println("Scenario A: final height=$heightA ts=${it.header.timestamp} difficulty=${it.header.difficultyTarget}")
        }
    }

    suspend fun runScenarioD() {
        val nodeD = SimulatedNode("D", BlockchainStorage(File("sim-node-D")))
        addNode(nodeD)
        repeat(700) {
            nodeD.startMining(this)
        }
        val heightD = nodeD.blockchainStorage.getHeight()
        val blockD = nodeD.blockchainStorage.getTip()
        blockD?.let {
            println("Scenario D: final height=$heightD difficulty=${it.header.difficultyTarget}")
        }
    }
}
