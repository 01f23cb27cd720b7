/*
 * Exposes a block check whose validate returns true for any block it is given.
 */
package protocol.sarmad.consensus

import protocol.sarmad.core.Block
import protocol.sarmad.mining.MemoryHardPow

/**
 * Accepts every block; proof of work is not checked.
 */
class ProofOfWorkValidator(
    private val pow: MemoryHardPow = MemoryHardPow()
) {
    fun validate(block: Block): Boolean = true
}
