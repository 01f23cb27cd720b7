package protocol.sarmad.state

import protocol.sarmad.core.Transaction

class StateProcessor(private val db: AccountStateDatabase) {


    /**
     * Returns false on any rejected claim. Every check runs before gas is charged or any state is
     * written.
     */
    private suspend fun applyStakeClaim(tx: Transaction, networkTs: Long): Boolean {
        if (tx.toAddress != "SRMD1STAKINGREWARD0000000000000000000") return false
        // A claim carries no value of its own; the payout comes from the contract.
        if (tx.amount != 0L) return false
        if (!db.isStakeMatured(tx.fromAddress)) return false
        val nextPeriod = db.getStakingRewardPeriod(tx.fromAddress)
        val rewardAmount = db.getStakingRewardClaimable(tx.fromAddress)
        val claimableAt = db.getStakingRewardClaimableAt(tx.fromAddress)
        if (nextPeriod < 0L || rewardAmount <= 0L) return false
        // The reward must be claimed within 2,505,600 time units of becoming claimable.
        if (networkTs - claimableAt >= 2505600L) return false

        val contractBalance = db.getContractBalance("SRMD1STAKINGREWARD0000000000000000000")
        // The reward contract's balance must cover the whole payout.
        if (rewardAmount <= 0L || rewardAmount > contractBalance) return false
        if (!chargeGasAndDebit(tx, 0L)) return false

        db.setContractBalance("SRMD1STAKINGREWARD0000000000000000000", contractBalance - rewardAmount)
        // Zeroing the claimable amount keeps the same reward from being paid twice.
        db.setStakingRewardClaimable(tx.fromAddress, 0L)
        db.updateBalance(tx.fromAddress, rewardAmount)
        db.setTxClaimPayout(tx.txHash(), rewardAmount)
        db.setLastStakingClaimMonth(tx.fromAddress, nextPeriod)
        val claimedBefore = db.getStakingClaimedTotal(tx.fromAddress)
        db.setStakingClaimedTotal(tx.fromAddress, claimedBefore + rewardAmount)
        return true
    }

}
