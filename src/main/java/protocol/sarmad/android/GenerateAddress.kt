package protocol.sarmad.android

import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import protocol.sarmad.core.Transaction
import protocol.sarmad.wallet.Wallet

/**
 * IMPORTANT:
 * Address generation is gated by a fee payment.
 * The address is generated only after the fee transaction is accepted.
 */
suspend fun MainActivity.generateAddress(
    wallet: Wallet,
    node: NodeService,
    feeTx: Transaction
) {
    // Submission runs on IO, and control returns to the caller's context before views are updated.
    val result = withContext(Dispatchers.IO) { node.submitTransaction(feeTx) }
    if (result.isSuccess) {
        val addr = wallet.generateAddress()
        binding.panelWallet.tvAddress.text = addr
        Toast.makeText(this, "Address generated", Toast.LENGTH_SHORT).show()
    } else {
        // Surface the submit failure to the user.
        val msg = result.exceptionOrNull()?.message ?: "Failed to submit fee transaction"
        // On failure no address is generated and the shown address stays unchanged.
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }
}
