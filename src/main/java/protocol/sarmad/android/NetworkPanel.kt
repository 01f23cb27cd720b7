package protocol.sarmad.android

// Network panel (tab_network): network statistics.

internal fun MainActivity.setupNetworkPanel() {
}
