package protocol.sarmad.simulation

/**
 * Entry point to run the mining network simulation.
 */
object MiningNetworkSimulation {

    @JvmStatic
    fun main(args: Array<String>) {
        // Builds a fresh network on each launch, and args are ignored.
        SimulationNetwork().runSimulation()
    }
}
