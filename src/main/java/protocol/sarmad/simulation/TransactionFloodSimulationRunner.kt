/*
 * Runs the flood scenario and prints its report, and calls cleanup even when the run or the report
 * throws.
 */
package protocol.sarmad.simulation

/**
 * Entry point to run the flood simulation from the command line.
 */
object TransactionFloodSimulationRunner {

    @JvmStatic
    fun main(args: Array<String>) {
        val sim = TransactionFloodSimulation()
        try {
            sim.runFloodScenario().printReport()
        } finally {
            sim.cleanup()
        }
    }
}
