/*
 * Creates and submits a staking subscription for amount. An exception from either step becomes a
 * failed Result.
 */
package protocol.sarmad.android

import protocol.sarmad.wallet.Wallet

suspend fun submitStakingPaymentResult(svc: NodeService, wallet: Wallet, amount: Long): Result<Unit> = try {
    val tx = wallet.createStakingSubscribe(amount)
    svc.submitTransaction(tx)
} catch (e: Exception) {
    Result.failure(e)
}
