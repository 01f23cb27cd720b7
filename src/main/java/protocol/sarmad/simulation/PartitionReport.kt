/*
 * Holds the outcome of a network partition run over three nodes and prints it to standard output
 * as a labelled report.
 */
package protocol.sarmad.simulation

data class PartitionReport(
    val partitionDurationSteps: Int,
    val forkDepth: Int,
    val finalChainHeight: Long,
    val reorgDepth: Int,
    val allSameTip: Boolean,
    val allSameHeight: Boolean,
    val noCorruptedBlocks: Boolean,
    val tipHash: String,
    val tipA: String,
    val tipB: String,
    val tipC: String,
    val heightA: Long,
    val heightB: Long,
    val heightC: Long
) {
    /**
     * Prints the summary values first, then all three tip hashes followed by all three heights; no
     * failure banner is printed, so disagreement shows only in the two flags and the per-node
     * lines.
     */
    fun printReport() {
        println("=== Network Partition Simulation Report ===")
        println("partition duration (steps): $partitionDurationSteps")
        println("fork depth:                  $forkDepth")
        println("final chain height:         $finalChainHeight")
        println("reorganization depth:      $reorgDepth")
        println("all nodes same tip:        $allSameTip")
        println("all nodes same height:     $allSameHeight")
        println("no corrupted blocks:       $noCorruptedBlocks")
        println("tip hash:                   $tipHash")
        // Nothing here compares tipHash with tipA, tipB or tipC; each value is printed exactly as
        // stored.
        println("--- Per-node ---")
        println("nodeA tip hash:  $tipA")
        println("nodeB tip hash:  $tipB")
        println("nodeC tip hash:  $tipC")
        println("nodeA height:    $heightA")
        println("nodeB height:    $heightB")
        println("nodeC height:    $heightC")
        println("===========================================")
    }
}
