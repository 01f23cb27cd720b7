package protocol.sarmad.android

import protocol.sarmad.core.Block
import protocol.sarmad.network.P2PClient

/**
 * طلب كُتلة من العميل حسب التجزئة.
 */
suspend fun fetchBlock(client: P2PClient, blockHash: String): Block? =
    client.requestBlock(blockHash)
