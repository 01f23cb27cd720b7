package protocol.sarmad.state

import protocol.sarmad.core.AddressUtils
import protocol.sarmad.core.Transaction

class StateProcessor(
    private val db: AccountStateDatabase
) {

    private suspend fun updateAccountMeta(tx: Transaction) {
        var state = db.getAccount(tx.fromAddress) ?: AccountState(tx.fromAddress)
        // A stored public key is never replaced; the transaction's signer key only fills an empty
        // one.
        val publicKeyHex = when {
            state.publicKeyHex.isNotEmpty() -> state.publicKeyHex
            tx.signerPublicKey.isNotEmpty() -> tx.signerPublicKey
            else -> state.publicKeyHex
        }
        // The account is written only when the key actually changed.
        if (publicKeyHex != state.publicKeyHex) {
            state = state.copy(publicKeyHex = publicKeyHex)
            db.setAccount(state)
        }

        val inviter = tx.inviterAddress?.takeIf { it.isNotBlank() } ?: return
        // An inviter is bound at most once, so a later transaction naming another inviter leaves
        // the first binding in place.
        if (state.inviterAddress != null) return

        bindInviter(tx.fromAddress, inviter)
    }

    private suspend fun canBindInviter(fromAddress: String, inviterAddress: String): Boolean {
        if (!AddressUtils.isValidSrmdAddress(inviterAddress) || fromAddress == inviterAddress) return false
        val acct = db.getAccount(fromAddress)
        // An already-bound account passes without the balance and invitee limits, and bindInviter
        // then returns true without changing anything.
        if (acct?.inviterAddress != null) return true
        // The inviter needs a minimum balance and may have only a limited number of invitees.
        if (db.getBalance(inviterAddress) < 3_000_000L) return false
        val inviteeCount = db.getInviteeCount(inviterAddress)
        if (inviteeCount >= 33) return false
        return true
    }

    private suspend fun bindInviter(fromAddress: String, inviterAddress: String): Boolean {
        if (!canBindInviter(fromAddress, inviterAddress)) return false
        var acct = db.getAccount(fromAddress) ?: AccountState(fromAddress)
        if (acct.inviterAddress != null) return true
        acct = acct.copy(inviterAddress = inviterAddress)
        db.setAccount(acct)
        val inviteeCount = db.getInviteeCount(inviterAddress) + 1
        db.setInviteeCount(inviterAddress, inviteeCount)
        return true
    }
}
