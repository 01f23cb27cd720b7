/*
 * Collects blocks received from a P2P client and hands each one to acceptIncomingBlock.
 */
package protocol.sarmad.android

import kotlinx.coroutines.launch
import protocol.sarmad.core.Block
import protocol.sarmad.network.P2PClient

internal suspend fun NodeService.collectBlocks(client: P2PClient) {
    client.onBlockReceived.collect { block: Block ->
        scope.launch { acceptIncomingBlock(block) }
    }
}
