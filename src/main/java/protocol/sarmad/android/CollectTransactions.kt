/*
 * Collects transactions received from a P2P client and adds each one to the mempool.
 */
package protocol.sarmad.android

import protocol.sarmad.core.Transaction
import protocol.sarmad.network.P2PClient

internal suspend fun NodeService.collectTransactions(client: P2PClient) {
    client.onTransactionReceived.collect { transaction: Transaction ->
        mempool.add(transaction)
        // Runs after every add call, whatever add did with the transaction.
        notifyMempool()
    }
}
