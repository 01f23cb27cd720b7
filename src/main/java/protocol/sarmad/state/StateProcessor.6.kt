package protocol.sarmad.state

import protocol.sarmad.contracts.ActiveNodesContract
import protocol.sarmad.core.ProtocolConstants
import protocol.sarmad.core.Transaction

class StateProcessor(private val db: AccountStateDatabase) {

    /** Pays the sender's pending claimable activity rewards to its balance. */
    private suspend fun applyActiveClaim(tx: Transaction, networkTs: Long, height: Long): Boolean {
        if (tx.toAddress != "SRMD1ACTIVENODES00000000000000000000") return false
        if (tx.amount != 0L) return false
        val node = tx.fromAddress
        val pending = db.getActivityClaimable(node)
        if (pending <= 0L) return false
        val claimableAt = db.getActivityClaimableAt(node)
        // Block-epoch mode holds from the activation height or once the stored flag is set.
        val arscEpoch = ProtocolConstants.arscBlockEpochActive(height) || db.isArscBlockEpochMode()
        // The claim window only applies outside block-epoch mode.
        if (!arscEpoch) {
            val window = ActiveNodesContract.claimWindowSeconds()
            // A claimableAt of 0 means no deadline. Otherwise the claim lapses once the window has
            // fully elapsed: with a window of 3600, claimableAt 1000 and networkTs 4600, the claim
            // is rejected.
            if (claimableAt > 0L && networkTs - claimableAt >= window) return false
        }
        if (tx.gasFee > 0L) {
            if (!chargeGasAndDebit(tx, 0L)) return false
        } else {
            updateAccountMeta(tx)
        }
        // Pending is cleared before crediting, so a repeated claim fails the pending check.
        db.setActivityClaimable(node, 0L)
        db.setActivityClaimableAt(node, 0L)
        db.updateBalance(node, pending)
        db.setTxClaimPayout(tx.txHash(), pending)
        db.setActivityRewardsEarnedTotal(node, db.getActivityRewardsEarnedTotal(node) + pending)
        return true
    }

    private suspend fun applyCoordHeartbeat(tx: Transaction, networkTs: Long, height: Long): Boolean =
        applyActiveHeartbeat(tx, networkTs, height)

    private suspend fun applyCoordClaim(tx: Transaction, networkTs: Long, height: Long): Boolean =
        applyActiveClaim(tx, networkTs, height)

    private suspend fun ensureActivityEpochLegacy(networkTs: Long) {
        if (db.getActivityEpochStart() <= 0L) db.setActivityEpochStart(networkTs)
    }

    /** Switches to block-height epochs once active: resets tracked activity minutes and rebases the epoch start on the height. */
    private suspend fun ensureArscBlockEpochMode(height: Long) {
        if (!ProtocolConstants.arscBlockEpochActive(height)) return
        if (!db.isArscBlockEpochMode()) {
            val rebaseHeight = height
            // Minutes reset only on the first switch. From then on the epoch start holds a block
            // height.
            db.getTrackedRewardAddresses().forEach { addr -> db.setActivityMinutes(addr, 0L) }
            db.setActivityEpochStart(rebaseHeight)
            db.setArscBlockEpochMode(true)
        } else if (db.getActivityEpochStart() <= 0L) {
            db.setActivityEpochStart(height)
        }
    }
}
