package protocol.sarmad.android

// Wallet panel (tab_wallet): balance, address, send, generate address, seed copy, SARFEES proof.

internal fun MainActivity.setupWalletPanel() {
}
