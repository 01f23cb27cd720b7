package protocol.sarmad.android

import protocol.sarmad.wallet.Wallet

/**
 * Build and submit a claimReferral transaction; exceptions become a failed Result.
 */
suspend fun claimReferralRewards(
    service: NodeService,
    wallet: Wallet,
): Result<Unit> {
    return try {
        val tx = wallet.createClaimReferral()
        service.submitTransaction(tx)
    } catch (e: Exception) {
        // A failed Result from submitTransaction is returned as is; only thrown exceptions are
        // wrapped.
        Result.failure(e)
    }
}
