package protocol.sarmad.state

import kotlin.Pair
import protocol.sarmad.core.AddressUtils
import protocol.sarmad.core.Transaction

// Rules for splitting activity rewards among shares, registering invites, and bonding producers.
class StateProcessor(private val db: AccountStateDatabase) {
    companion object {
        const val BOND_CONTRACT_ADDRESS = "SRMD1PRODUCERBOND0000000000000000000"

        const val ACTIVE_NODES_CONTRACT_ADDRESS = "SRMD1ACTIVENODES00000000000000000000"

        const val INVITER_CONTRACT_ADDRESS = "SRMD1INVITER0000000000000000000000000"
    }

    private suspend fun distributeActivityShares(
        shares: List<Pair<String, Long>>,
        networkTs: Long
    ) {
        val totalShares = shares.sumOf { it.second }
        val pool = db.getContractBalance(ACTIVE_NODES_CONTRACT_ADDRESS)
        if (totalShares <= 0L || pool <= 0L) return
        // Integer division leaves the remainder in the pool: pool 1000 over 3 shares gives 333
        // each, 999 paid out and 1 kept.
        val perShare = pool / totalShares
        if (perShare <= 0L) return

        var distributed = 0L
        for ((address, units) in shares) {
            val reward = units * perShare
            if (reward <= 0L) continue
            db.setActivityClaimable(address, reward)
            db.setActivityClaimableAt(address, networkTs)
            db.trackRewardAddress(address)
            distributed += reward
        }

        // Only the amounts actually paid are subtracted, so the undivided remainder carries over
        // to the next distribution.
        db.setContractBalance(ACTIVE_NODES_CONTRACT_ADDRESS, pool - distributed)
    }

    private suspend fun applyInviteRegister(tx: Transaction): Boolean {
        if (tx.toAddress != INVITER_CONTRACT_ADDRESS) return false
        if (tx.amount != 0L) return false
        val inviter = tx.inviterAddress
        if (inviter.isNullOrBlank()) return false
        if (!AddressUtils.isValidSrmdAddress(inviter)) return false
        // An account cannot invite itself.
        if (inviter == tx.fromAddress) return false

        val account = db.getAccount(tx.fromAddress)

        // Idempotent: if already registered, accept without mutating.
        if (account?.inviterAddress != null) return true

        if (!canBindInviter(tx.fromAddress, inviter)) return false

        if (tx.gasFee > 0L) {
            if (!chargeGasAndDebit(tx, 0L)) return false
        } else {
            // Without gas, record the signer's public key if the account has none yet.
            val current = db.getAccount(tx.fromAddress) ?: AccountState(address = tx.fromAddress)
            // An existing key is never replaced; the signer's key only fills an empty one.
            val knownPub = when {
                current.publicKeyHex.isNotEmpty() -> current.publicKeyHex
                tx.signerPublicKey.isNotEmpty() -> tx.signerPublicKey
                else -> current.publicKeyHex
            }
            if (knownPub != current.publicKeyHex) {
                db.setAccount(current.copy(publicKeyHex = knownPub))
            }
        }

        return bindInviter(tx.fromAddress, inviter)
    }

    private suspend fun applyProducerBond(tx: Transaction): Boolean {
        if (tx.toAddress != BOND_CONTRACT_ADDRESS) return false
        // The exact amount is required because the same fixed sum is debited, credited to the
        // contract and locked.
        if (tx.amount != 3000000L) return false
        if (db.isProducerBonded(tx.fromAddress)) return false
        // Bonding again is refused while an unbond is pending or funds are still locked.
        if (db.getProducerUnbondAt(tx.fromAddress) > 0L) return false
        if (db.getProducerBondLocked(tx.fromAddress) > 0L) return false

        // The charge comes before any contract or bond change, so a failed debit leaves all state
        // unchanged.
        if (!chargeGasAndDebit(tx, 3000000L)) return false

        val contractBalance = db.getContractBalance(BOND_CONTRACT_ADDRESS)
        db.setContractBalance(BOND_CONTRACT_ADDRESS, contractBalance + 3000000L)
        db.setProducerBondLocked(tx.fromAddress, 3000000L)
        db.setProducerUnbondAt(tx.fromAddress, 0L)
        db.setProducerJoined(tx.fromAddress, true)
        return true
    }

}
