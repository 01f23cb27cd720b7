/*
 * Sends a node's block to other simulated nodes, naming the sender.
 */
package protocol.sarmad.simulation

import protocol.sarmad.core.Block

interface SimulationBroadcaster {
    fun broadcastBlock(senderNode: SimulatedNode, block: Block)
}
