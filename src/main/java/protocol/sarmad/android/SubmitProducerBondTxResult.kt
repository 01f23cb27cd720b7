/*
 * Submits the transaction the builder makes from the wallet. Any exception, including one the
 * builder throws, becomes a failed Result.
 */
package protocol.sarmad.android

import protocol.sarmad.core.Transaction
import protocol.sarmad.wallet.Wallet

suspend fun submitProducerBondTxResult(
    svc: NodeService,
    build: (Wallet) -> Transaction,
    wallet: Wallet
): Result<Unit> = try {
    svc.submitTransaction(build(wallet))
} catch (e: Exception) {
    Result.failure(e)
}
