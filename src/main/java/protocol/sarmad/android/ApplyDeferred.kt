/*
 * Applies a network block under syncMutex, with applyingNetworkBlocks set while applySyncedBlock
 * runs; the Boolean comes from applySyncedBlock.
 */
package protocol.sarmad.android

import kotlinx.coroutines.sync.withLock
import protocol.sarmad.core.Block

internal suspend fun NodeService.applyDeferred(block: Block): Boolean {
    return syncMutex.withLock {
        applyingNetworkBlocks = true
        try {
            applySyncedBlock(block)
        } finally {
            // Runs even if applySyncedBlock throws, so the flag is always cleared before the lock
            // is released.
            applyingNetworkBlocks = false
        }
    }
}
