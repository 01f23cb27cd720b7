package protocol.sarmad.android

import protocol.sarmad.core.Transaction

/**
 * إضافة معاملة للمعلّقة والإعلام بتحديث mempool.
 * @param transaction المعاملة
 */
suspend fun NodeService.addTransactionAndNotify(transaction: Transaction) {
    // Added before notifying, so listeners reading the mempool already see this transaction.
    mempool.add(transaction)
    notifyMempool()
}
