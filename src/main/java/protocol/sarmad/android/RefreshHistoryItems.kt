package protocol.sarmad.android

import protocol.sarmad.metrics.TxHistoryItem

/**
 * Fetch tx history for the given address.
 */
suspend fun MainActivity.refreshHistoryItems(addr: String): List<TxHistoryItem> =
    nodeService?.getAddressHistory(addr).orEmpty()
