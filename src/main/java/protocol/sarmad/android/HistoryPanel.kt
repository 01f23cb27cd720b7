package protocol.sarmad.android

// History panel (tab_history): address history rendered with item_tx_history.

internal fun MainActivity.setupHistoryPanel() {
}
