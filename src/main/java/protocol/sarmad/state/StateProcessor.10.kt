package protocol.sarmad.state

import protocol.sarmad.contracts.InviterContract
import protocol.sarmad.core.Transaction

class StateProcessor(
    private val db: AccountStateDatabase,
) {
    private suspend fun applyProducerJoin(tx: Transaction): Boolean {
        // Convention: tx must be addressed to the producer bond contract and amount must be 0.
        if (tx.toAddress != "SRMD1PRODUCERBOND0000000000000000000") return false
        if (tx.amount != 0L) return false
        if (!chargeGasAndDebit(tx, 0L)) return false

        db.setProducerJoined(tx.fromAddress, true)
        return true
    }

    private suspend fun applyProducerLeave(tx: Transaction): Boolean {
        if (tx.toAddress != "SRMD1PRODUCERBOND0000000000000000000") return false
        if (tx.amount != 0L) return false
        if (!chargeGasAndDebit(tx, 0L)) return false

        db.setProducerJoined(tx.fromAddress, false)
        return true
    }

    private suspend fun applyProducerUnbond(tx: Transaction, networkTs: Long): Boolean {
        if (tx.toAddress != "SRMD1PRODUCERBOND0000000000000000000") return false
        if (tx.amount != 0L) return false
        if (!db.isProducerBonded(tx.fromAddress)) return false

        if (!chargeGasAndDebit(tx, 0L)) return false

        // A zero timestamp would mean "not unbonding", so store at least 1.
        val unbondAt = if (networkTs > 0L) networkTs else 1L
        db.setProducerUnbondAt(tx.fromAddress, unbondAt)
        // Unbonding also removes the producer from the joined set.
        db.setProducerJoined(tx.fromAddress, false)
        return true
    }

    private suspend fun applyProducerClaimBond(tx: Transaction, networkTs: Long): Boolean {
        if (tx.toAddress != "SRMD1PRODUCERBOND0000000000000000000") return false
        if (tx.amount != 0L) return false

        val bonded = db.getProducerBondLocked(tx.fromAddress)
        val initiatedAt = db.getProducerUnbondAt(tx.fromAddress)
        // Claims need a locked bond of at least 3000000 and an unbond already started.
        if (bonded < 3000000L || initiatedAt <= 0L) return false

        // The unbond delay must have elapsed since the unbond was initiated.
        if ((networkTs - initiatedAt) < 2851200L) return false

        val bond = db.getContractBalance("SRMD1PRODUCERBOND0000000000000000000")
        // The contract must hold the whole locked amount; a partial payout is never made.
        if (bond < bonded) return false

        // Gas is charged only after every check passes, so a rejected claim costs nothing and all
        // writes below follow a successful charge.
        if (!chargeGasAndDebit(tx, 0L)) return false

        db.setContractBalance("SRMD1PRODUCERBOND0000000000000000000", bond - bonded)
        db.updateBalance(tx.fromAddress, bonded)
        db.setProducerBondLocked(tx.fromAddress, 0L)
        // Resetting the unbond time to 0 makes any repeated claim fail the initiatedAt check
        // above.
        db.setProducerUnbondAt(tx.fromAddress, 0L)
        return true
    }

    private suspend fun applyInviteClaim(tx: Transaction): Boolean {
        if (tx.toAddress != "SRMD1INVITER0000000000000000000000000") return false
        if (tx.amount != 0L) return false

        val claimable = db.getInviterClaimable(tx.fromAddress)
        if (claimable < InviterContract.minClaim()) return false

        if (!chargeGasAndDebit(tx, 0L)) return false

        // Claimable is zeroed before crediting, so a repeat claim sees 0.
        db.setInviterClaimable(tx.fromAddress, 0L)
        db.updateBalance(tx.fromAddress, claimable)

        // The payout is recorded under this transaction's hash.
        db.setTxClaimPayout(tx.txHash(), claimable)

        val earned = db.getInviterRewardsEarnedTotal(tx.fromAddress)
        db.setInviterRewardsEarnedTotal(tx.fromAddress, earned + claimable)
        return true
    }
}
