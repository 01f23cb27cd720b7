package protocol.sarmad.simulation

/**
 * Entry point to run the partition simulation from the command line.
 */
object NetworkPartitionSimulationRunner {

    @JvmStatic
    fun main(args: Array<String>) {
        val sim = NetworkPartitionSimulation()
        // The finally block runs cleanup even when the scenario or printing throws.
        try {
            val report = sim.runPartitionScenario()
            report.printReport()
        } finally {
            sim.cleanup()
        }
    }
}
