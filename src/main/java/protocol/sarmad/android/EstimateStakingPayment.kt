/*
 * Estimates next month's staking payout for the wallet's address, passing amount as all three
 * amount arguments.
 */
package protocol.sarmad.android

import protocol.sarmad.wallet.Wallet

suspend fun estimateStakingPayment(svc: NodeService, wallet: Wallet, amount: Long): Double {
    val addr = wallet.getAddress()
    return svc.estimateStakingNextMonth(addr, amount, amount, amount)
}
