/*
 * Holds the outcome of a transaction flood run across three nodes and prints it to standard output
 * as a labelled report, ending with a failure banner when the nodes disagree.
 */
package protocol.sarmad.simulation

data class FloodReport(
    val initialMempoolSize: Int,
    val peakMempoolSize: Int,
    val rejectedTransactions: Int,
    val blocksMinedDuringFlood: Int,
    val finalMempoolSize: Int,
    val mempoolNeverExceededLimit: Boolean,
    val allSameTip: Boolean,
    val allSameHeight: Boolean,
    val tipA: String,
    val tipB: String,
    val tipC: String,
    val heightA: Long,
    val heightB: Long,
    val heightC: Long
) {
    /**
     * Prints the summary values first, then one line per node pairing its tip with its height;
     * nothing is returned and no field is changed.
     */
    fun printReport() {
        println("=== Transaction Flood Attack Simulation Report ===")
        println("initial mempool size:     $initialMempoolSize")
        println("peak mempool size:       $peakMempoolSize")
        println("rejected transactions:   $rejectedTransactions")
        println("blocks mined during flood: $blocksMinedDuringFlood")
        println("final mempool size:      $finalMempoolSize")
        println("mempool never exceeded 3333: $mempoolNeverExceededLimit")
        println("all nodes same tip:      $allSameTip")
        println("all nodes same height:   $allSameHeight")
        println("---")
        println("nodeA tip: $tipA  height: $heightA")
        println("nodeB tip: $tipB  height: $heightB")
        println("nodeC tip: $tipC  height: $heightC")

        // The banner prints when either flag is false, so matching tips with differing heights
        // still print it; both flags are read as given and not recomputed from the per-node
        // values.
        if (!allSameTip || !allSameHeight) {
            println("CONSENSUS FAILURE")
        }

        println("==================================================")
    }
}
