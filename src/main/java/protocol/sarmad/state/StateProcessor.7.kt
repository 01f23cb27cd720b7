package protocol.sarmad.state

import protocol.sarmad.core.ProtocolConstants

// This file holds part of the class StateProcessor: the steps that accrue ARSC
// eligible blocks and settle activity epochs. The members used here but declared
// in other parts of the class are:
//   private suspend fun ensureActivityEpochLegacy(networkTs: Long)
//   private suspend fun ensureArscBlockEpochMode(height: Long)
//   private suspend fun settleActivityEpochBlocks(height: Long, networkTs: Long)
//   private suspend fun burnUnclaimedActivity()
//   private suspend fun distributeActivityShares(shares: List<Pair<String, Long>>, networkTs: Long)
class StateProcessor(private val db: AccountStateDatabase) {

    private suspend fun accrueArscEligibleBlocks(height: Long) {
        // The mode for this height is settled first, so the check below sees it.
        ensureArscBlockEpochMode(height)
        if (!db.isArscBlockEpochMode()) return
        for (addr in db.chainProducerAddresses(height)) {
            val minutes = db.getActivityMinutes(addr)
            // Each producer of this block gains one on its counter.
            db.setActivityMinutes(addr, minutes + 1L)
            db.trackRewardAddress(addr)
        }
    }

    private suspend fun settleActivityEpochIfDue(height: Long, networkTs: Long) {
        ensureArscBlockEpochMode(height)
        if (db.isArscBlockEpochMode()) {
            settleActivityEpochBlocks(height, networkTs)
        } else {
            settleActivityEpochLegacy(networkTs)
        }
    }

    private suspend fun settleActivityEpochLegacy(networkTs: Long) {
        ensureActivityEpochLegacy(networkTs)
        val start = db.getActivityEpochStart()
        if (networkTs - start < ProtocolConstants.activeEpochSeconds()) return
        burnUnclaimedActivity()
        // Only addresses with whole hours of activity that have not mined since the epoch start get a share.
        val weights = db.getTrackedRewardAddresses().sorted().mapNotNull { addr ->
            val pts = db.getActivityMinutes(addr) / 60L
            // Integer division: 119 minutes give 1 point, and under 60 give none.
            if (pts <= 0L) return@mapNotNull null
            val lastMinedAt = db.getLastMinedAt(addr)
            if (lastMinedAt >= start) return@mapNotNull null
            addr to pts
        }
        distributeActivityShares(weights, networkTs)
        // Every tracked address is reset, even those skipped above, so their minutes never carry
        // over.
        for (addr in db.getTrackedRewardAddresses()) db.setActivityMinutes(addr, 0L)
        // The next epoch starts at this timestamp, not at start plus the epoch length.
        db.setActivityEpochStart(networkTs)
    }
}
