/*
 * Runs the partition scenario and checks that, once the partition heals, all three nodes share one
 * tip and one height on the longer of the two branches.
 */
package protocol.sarmad.simulation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworkPartitionSimulationTest {

    @Test
    fun nodesAgreeOnTheLongerBranchAfterHealing() {
        val sim = NetworkPartitionSimulation()
        try {
            val report = sim.runPartitionScenario()
            assertTrue(report.allSameTip && report.allSameHeight)
            // Base 10, then NodeA +5 and NodeC +7: NodeC's branch wins.
            assertEquals(17L, report.finalChainHeight)
            assertEquals(listOf(17L, 17L, 17L), listOf(report.heightA, report.heightB, report.heightC))
            // NodeA's branch stays at 15 while NodeC is cut off: partition 7, fork and reorg 5.
            assertEquals(listOf(7, 5, 5), listOf(report.partitionDurationSteps, report.forkDepth, report.reorgDepth))
        } finally {
            // cleanup runs even when an assertion fails, so each run releases what the simulation
            // set up.
            sim.cleanup()
        }
    }
}
