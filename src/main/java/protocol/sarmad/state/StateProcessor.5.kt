package protocol.sarmad.state

import protocol.sarmad.contracts.ActiveNodesContract
import protocol.sarmad.core.HuntProof
import protocol.sarmad.core.ProtocolConstants
import protocol.sarmad.core.Transaction

/**
 * StateProcessor: Applies transactions to the Account State
 */
class StateProcessor(private val db: AccountStateDatabase) {

    private suspend fun applyActiveHeartbeat(tx: Transaction, networkTs: Long, height: Long): Boolean {
        if (tx.toAddress != "SRMD1ACTIVENODES00000000000000000000") return false
        if (tx.amount != 0L) return false
        // در حالت epoch بلوکی فقط کارمزد گرفته می‌شود و امتیاز فعالیت legacy ثبت نمی‌شود.
        if (ProtocolConstants.arscBlockEpochActive(height) || db.isArscBlockEpochMode()) {
            // In epoch mode no activity minutes are credited, whatever the fee.
            if (tx.gasFee <= 0L) {
                updateAccountMeta(tx)
                return true
            }
            if (!chargeGasAndDebit(tx, principal = 0L)) return false
            return true
        }
        ensureActivityEpochLegacy(networkTs)

        val sender = tx.fromAddress
        val last = db.getActivityLastHeartbeatTs(sender)
        val minInterval = ActiveNodesContract.heartbeatIntervalSeconds()
        // A first heartbeat (no stored timestamp) is always accepted. Later ones inside the
        // interval are rejected before any gas is charged.
        if (last > 0L && (networkTs - last) < minInterval) {
            return false
        }

        if (tx.gasFee <= 0L) {
            updateAccountMeta(tx)
        } else {
            if (!chargeGasAndDebit(tx, principal = 0L)) return false
        }

        // This is recorded only after the gas charge succeeds, so a failed charge does not start a
        // new interval.
        db.setActivityLastHeartbeatTs(sender, networkTs)
        var minutesAdd = ActiveNodesContract.heartbeatCreditMinutes()

        val hunt = HuntProof.parseHunt(tx.payload)
        if (hunt != null) {
            val targetAddr = hunt.second
            val targetScore = hunt.third
            if (HuntProof.isValid(tx.fromAddress, targetAddr, targetScore, networkTs)) {
                // A valid hunt proof adds 20 minutes on top of the base heartbeat credit.
                minutesAdd += 20L
            }
        }

        val prev = db.getActivityMinutes(sender)
        db.setActivityMinutes(sender, prev + minutesAdd)
        db.setActivityPointsUpdatedAt(sender, networkTs)

        db.trackRewardAddress(sender)

        return true
    }
}
