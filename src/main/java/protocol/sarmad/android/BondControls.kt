package protocol.sarmad.android

// Producer-bond controls of the Node panel: lock, unbond, claim.

internal fun MainActivity.setupBondControls() {
}
