/*
 * Signs and submits a wallet transfer, converting any thrown exception into a failed Result.
 */
package protocol.sarmad.android

suspend fun sendSrmdResult(
    service: NodeService,
    wallet: protocol.sarmad.wallet.Wallet,
    toAddress: String,
    amount: Long?,
): Result<Unit> = try {
    // A null amount fails with "Invalid amount".
    val txn = wallet.createSignedTransaction(toAddress, requireNotNull(amount) { "Invalid amount" })
    service.submitTransaction(txn)
} catch (e: Exception) {
    Result.failure(e)
}
