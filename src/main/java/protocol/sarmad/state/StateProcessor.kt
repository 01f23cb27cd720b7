package protocol.sarmad.state

import protocol.sarmad.core.Block
import protocol.sarmad.core.ContractPayload
import protocol.sarmad.core.Transaction

class StateProcessor(
    private val db: AccountStateDatabase,
    private val onBurn: (suspend (String, Long) -> Unit)? = null,
    private val onRejectedTx: (suspend (String, String) -> Unit)? = null,
) {

    /** Applies every state change of a block. Rejected transactions are reported through onRejectedTx; always returns true. */
    suspend fun applyBlock(block: Block, height: Long): Boolean {
        val networkTs = block.header.timestamp

        // Expire unclaimed rewards first, then materialize staking rewards, both at the block's timestamp.
        expireUnclaimedRewards(networkTs, height)
        materializeStakingRewards(networkTs)

        for (tx in block.transactions) {
            // Rescale the transaction according to the block's version before applying it.
            val applied = scaleLegacyTx(tx, block.header.version)
            val success = applyTransaction(applied, networkTs, height)
            if (!success) {
                // The opcode is read from the transaction as received, and a missing opcode is
                // reported as "transfer".
                val opcode = ContractPayload.opcode(tx.payload) ?: "transfer"
                // Report the rejection under the as-received hash.
                onRejectedTx?.invoke(tx.txHash(), opcode)
            }
        }
        applyBlockReward(block, height, networkTs)
        accrueArscEligibleBlocks(height)
        settleActivityEpochIfDue(height, networkTs)
        return true
    }

    private suspend fun applyTransaction(tx: Transaction, networkTs: Long, height: Long = 0): Boolean {
        val op = ContractPayload.opcode(tx.payload)
        // Any opcode not listed here, or none at all, is applied as a plain transfer.
        return when {
            op == "STAKE:SUBSCRIBE" -> applyStakeSubscribe(tx, networkTs)
            op == "STAKE:ACTIVATE"  -> applyStakeActivate(tx)
            op == "STAKE:CLAIM"     -> applyStakeClaim(tx, networkTs)
            op == "ACTIVE:HEARTBEAT" -> applyActiveHeartbeat(tx, networkTs, height)
            op == "ACTIVE:CLAIM"     -> applyActiveClaim(tx, networkTs, height)
            op == "COORD:HEARTBEAT"  -> applyCoordHeartbeat(tx, networkTs, height)
            op == "COORD:CLAIM"      -> applyCoordClaim(tx, networkTs, height)
            op == "PRODUCER:BOND" -> applyProducerBond(tx)
            op == "PRODUCER:JOIN" -> applyProducerJoin(tx)
            op == "PRODUCER:LEAVE" -> applyProducerLeave(tx)
            op == "PRODUCER:UNBOND" -> applyProducerUnbond(tx, networkTs)
            op == "PRODUCER:CLAIM_BOND" -> applyProducerClaimBond(tx, networkTs)
            op == "INVITE:REGISTER" -> applyInviteRegister(tx)
            op == "INVITE:CLAIM" -> applyInviteClaim(tx)
            else -> applyTransfer(tx)
        }
    }

    private suspend fun applyTransfer(tx: Transaction): Boolean {
        // A null cost also rejects a negative amount, so a transfer can never take funds from the
        // recipient.
        val totalCost = costOf(tx.amount, tx.gasFee) ?: return false
        val balance = db.getBalance(tx.fromAddress)
        if (balance < totalCost) return false

        // The sender pays amount plus gas, but the recipient gets only amount. If sender and
        // recipient are the same address, the net change is -gasFee.
        db.updateBalance(tx.fromAddress, -totalCost)
        db.updateBalance(tx.toAddress, tx.amount)
        // A zero fee skips both the burn-address credit and the onBurn callback.
        if (tx.gasFee > 0L) {
            db.updateBalance("SRMDBURN000000000000000000000000000", tx.gasFee)
            onBurn?.invoke("gas", tx.gasFee)
        }
        updateAccountMeta(tx)
        return true
    }

    /** Debit `principal` plus gas from the sender; the gas is burned. */
    private suspend fun chargeGasAndDebit(tx: Transaction, principal: Long): Boolean {
        val totalCost = costOf(principal, tx.gasFee) ?: return false
        val balance = db.getBalance(tx.fromAddress)
        if (balance < totalCost) return false
        // Only the sender is debited; this method credits the principal to no account.
        db.updateBalance(tx.fromAddress, -totalCost)
        if (tx.gasFee > 0L) {
            db.updateBalance("SRMDBURN000000000000000000000000000", tx.gasFee)
            onBurn?.invoke("gas", tx.gasFee)
        }
        updateAccountMeta(tx)
        return true
    }

    /** Sum of a non-negative principal and gas fee, or null if either is negative or the sum overflows. */
    private fun costOf(principal: Long, gasFee: Long): Long? {
        if (principal < 0L || gasFee < 0L) return null
        // Checking negatives first keeps MAX_VALUE - gasFee in range. With gasFee 10, a principal
        // of MAX_VALUE - 5 is rejected instead of wrapping to a negative cost.
        if (principal > Long.MAX_VALUE - gasFee) return null
        return principal + gasFee
    }

}
