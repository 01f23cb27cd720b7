package protocol.sarmad.state

import protocol.sarmad.contracts.StakingRewardContract
import protocol.sarmad.core.Transaction

// This file shows part of the StateProcessor class: the staking subscribe and stake activate handlers,
// which check a staking transaction, charge it and update the staking records in the account database.
// Members used here and declared in other parts of the class:
// private suspend fun chargeGasAndDebit(tx: Transaction, principal: Long): Boolean
class StateProcessor(private val db: AccountStateDatabase) {

    /**
     * Records one monthly subscription from the sender. It rejects a second payment in the same
     * month index and any payment after the stake has matured.
     */
    private suspend fun applyStakeSubscribe(tx: Transaction, networkTs: Long): Boolean {
        if (tx.toAddress != "SRMD1STAKINGREWARD0000000000000000000") return false
        if (!StakingRewardContract.isValidSubscriptionAmount(tx.amount)) return false
        if (db.isStakeMatured(tx.fromAddress)) return false

        val monthIndex = StakingRewardContract.monthIndexFromTimestamp(networkTs)
        if (db.getLastStakingPaidMonthIndex(tx.fromAddress) == monthIndex) {
            // Already paid this month — reject replay
            return false
        }

        // All checks run before charging, so a rejected transaction costs nothing. If the charge
        // fails, no staking record is written.
        if (!chargeGasAndDebit(tx, tx.amount)) return false

        // Credit the subscription amount to the staking contract's balance
        db.setContractBalance(
            "SRMD1STAKINGREWARD0000000000000000000",
            db.getContractBalance("SRMD1STAKINGREWARD0000000000000000000") + tx.amount
        )

        // Update shares + paid month tracking
        db.setStakingShares(tx.fromAddress, db.getStakingShares(tx.fromAddress) + tx.amount)
        db.setStakingPaidMonths(tx.fromAddress, db.getStakingPaidMonths(tx.fromAddress) + 1)
        db.setLastStakingPaidMonthIndex(tx.fromAddress, monthIndex)
        db.setLastStakingPaidAt(tx.fromAddress, networkTs)
        db.addTotalStakingSharesSubscribed(tx.amount)

        return true
    }

    private suspend fun applyStakeActivate(tx: Transaction): Boolean {
        if (tx.toAddress != "SRMD1STAKINGREWARD0000000000000000000") return false
        // Activation moves no principal, so only gas is charged.
        if (tx.amount != 0L) return false
        // A stake matures only once, which keeps its shares from being added to the matured total
        // twice.
        if (db.isStakeMatured(tx.fromAddress)) return false

        val paidMonths = db.getStakingPaidMonths(tx.fromAddress)
        if (!StakingRewardContract.isEligible(paidMonths)) return false
        val shares = db.getStakingShares(tx.fromAddress)
        if (shares <= 0) return false

        if (!chargeGasAndDebit(tx, 0L)) return false

        db.setStakeMatured(tx.fromAddress, true)
        db.setMaturedStakingSharesTotal(db.getMaturedStakingSharesTotal() + shares)
        db.trackStakingAddress(tx.fromAddress)

        return true
    }

}
