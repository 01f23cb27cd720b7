package protocol.sarmad.state

import protocol.sarmad.core.SarmadAmount
import protocol.sarmad.core.Transaction

/**
 * With onBurn null, genesis still credits the burn address but skips reporting.
 */
class StateProcessor(
    /** The account state database */
    private val db: AccountStateDatabase,
    
    /** Callback for burn tracking */
    private val onBurn: (suspend (txHash: String, amount: Long) -> Unit)? = null
) {
    /**
     * Apply genesis allocations to initial state.
     */
    suspend fun applyGenesis() {
        // Staking reward pool
        db.setContractBalance(
            "SRMD1STAKINGREWARD0000000000000000000",
            db.getContractBalance("SRMD1STAKINGREWARD0000000000000000000") + 1_000_000L
        )
        
        // Active nodes rewards pool
        db.setContractBalance(
            "SRMD1ACTIVENODES00000000000000000000",
            db.getContractBalance("SRMD1ACTIVENODES00000000000000000000") + 1_000_000L
        )
        
        // Report the burned amount
        onBurn?.invoke("inviter_reward", 1_000_000L)
        
        // Burn address
        db.updateBalance("SRMDBURN000000000000000000000000000", 1_000_000L)
    }
    
    /**
     * Scale the amount and gas fee of a transaction from blocks older than version 2.
     */
    private fun scaleLegacyTx(tx: Transaction, blockVersion: Int): Transaction {
        // Version 2 and newer blocks pass through unchanged; only older blocks get scaled.
        if (blockVersion >= 2) return tx
        // Only amount and gasFee change here, both scaled by the block's version.
        return tx.copy(
            amount = SarmadAmount.fromBlock(tx.amount, blockVersion),
            gasFee = SarmadAmount.fromBlock(tx.gasFee, blockVersion),
        )
    }

    // Decodes a hex string into bytes, two characters per byte.
    private fun hexToBytes(hex: String): ByteArray {
        // Odd-length input leaves a one-character last chunk, which is read as a single hex digit;
        // any non-hex character throws NumberFormatException.
        return hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
}
