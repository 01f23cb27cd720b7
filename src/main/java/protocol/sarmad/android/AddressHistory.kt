package protocol.sarmad.android

import protocol.sarmad.metrics.TxHistoryItem

/**
 * Address history from the running node.
 * Returns empty when the node is not running.
 */
suspend fun MainActivity.addressHistory(address: String): List<TxHistoryItem> {
    // A missing node returns empty, which looks the same as an address without history.
    return nodeService?.getAddressHistory(address) ?: emptyList()
}
