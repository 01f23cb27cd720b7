/*
 * Runs two consensus simulations one after the other, prints each result and a closing summary,
 * and returns whether both converged. Each scenario is created, run and then cleaned up in a
 * finally block, so cleanup happens even if the run throws; an exception from the first scenario
 * leaves runAll before the second starts. The partition check compares three tips and three
 * heights itself, while the selfish-mining check relies on the allSameTip and allSameHeight flags
 * in its report. Both verdicts feed printFinalReport and the returned Boolean.
 */
package protocol.sarmad.simulation

import java.io.IOException

/**
 * Entry point: runs the partition and selfish-mining scenarios and prints a combined report.
 */
object ConsensusSimulationRunner {

    /**
     * main ignores the Boolean returned by runAll, so the verdict shows up only in the printed
     * output.
     */
    @JvmStatic
    @Throws(IOException::class, InterruptedException::class)
    fun main(args: Array<String>) {
        runAll()
    }

    /**
     * @return true if both scenarios completed and passed their internal convergence checks.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun runAll(): Boolean {
        println("Running Network Partition Simulation...")
        val partitionSim = NetworkPartitionSimulation()
        // Declared outside the try so the report is still in scope for printFinalReport after
        // cleanup.
        var partitionReport: PartitionReport? = null
        var partitionOk = false
        try {
            partitionReport = partitionSim.runPartitionScenario()
            partitionReport.printReport()
            println("nodeA tip hash:  ${partitionReport.tipA}")
            println("nodeB tip hash:  ${partitionReport.tipB}")
            println("nodeC tip hash:  ${partitionReport.tipC}")
            println("nodeA height:    ${partitionReport.heightA}")
            println("nodeB height:    ${partitionReport.heightB}")
            println("nodeC height:    ${partitionReport.heightC}")

            // Tips and heights are checked separately; equal tips with heights 5, 5 and 6 still
            // count as a failure.
            val tipsMatch = partitionReport.tipA == partitionReport.tipB &&
                partitionReport.tipB == partitionReport.tipC
            val heightsMatch = partitionReport.heightA == partitionReport.heightB &&
                partitionReport.heightB == partitionReport.heightC
            if (tipsMatch && heightsMatch) {
                println("Partition verification: all tips match, all heights match.")
                partitionOk = true
            } else {
                println("CONSENSUS FAILURE")
                partitionOk = false
            }
        } finally {
            // Runs whether the scenario passes, fails its check or throws.
            partitionSim.cleanup()
        }

        println()
        println("Running Selfish Mining Simulation...")
        val selfishSim = SelfishMiningSimulation()
        var selfishReport: SelfishReport? = null
        var selfishOk = false
        try {
            // Convergence for this scenario is judged only from the report's own flags, not by
            // comparing tips in this method.
            selfishReport = selfishSim.runSelfishScenario()
            println("=== Selfish Mining Simulation Report ===")
            println("fork depth:          ${selfishReport.forkDepth}")
            println("reorg depth:         ${selfishReport.reorgDepth}")
            println("final chain height:  ${selfishReport.finalChainHeight}")
            println("all same tip:         ${selfishReport.allSameTip}")
            println("all same height:      ${selfishReport.allSameHeight}")
            println("=========================================")

            if (selfishReport.allSameTip && selfishReport.allSameHeight) {
                println("Selfish verification: all nodes converged.")
                selfishOk = true
            } else {
                println("CONSENSUS FAILURE")
                selfishOk = false
            }
        } finally {
            // Cleanup for the second scenario, likewise run even if the scenario throws.
            selfishSim.cleanup()
        }

        println()
        // Both scenarios must pass; a failure in either prints FAILED and makes runAll return
        // false.
        val consensusOk = partitionOk && selfishOk
        printFinalReport(partitionReport, selfishReport, consensusOk)
        return consensusOk
    }

    /**
     * Prints only fork depth, reorg depth and final height for each scenario, and prints "(not
     * run)" in place of a null report.
     */
    private fun printFinalReport(
        partitionReport: PartitionReport?,
        selfishReport: SelfishReport?,
        consensusOk: Boolean,
    ) {
        println("---")
        println("## Sarmad Consensus Simulation Report")
        println()
        println("Partition test:")
        if (partitionReport != null) {
            println("  forkDepth:    ${partitionReport.forkDepth}")
            println("  reorgDepth:   ${partitionReport.reorgDepth}")
            println("  finalHeight:  ${partitionReport.finalChainHeight}")
        } else {
            println("  (not run)")
        }
        println()
        println("Selfish mining test:")
        if (selfishReport != null) {
            println("  forkDepth:    ${selfishReport.forkDepth}")
            println("  reorgDepth:   ${selfishReport.reorgDepth}")
            println("  finalHeight:  ${selfishReport.finalChainHeight}")
        } else {
            println("  (not run)")
        }
        println()
        println("Consensus status: ${if (consensusOk) "OK" else "FAILED"}")
        println("---")
    }
}
