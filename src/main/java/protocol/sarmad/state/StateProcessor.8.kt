package protocol.sarmad.state

import protocol.sarmad.core.ProtocolConstants

/**
 * ## StateProcessor
 *
 * Applies account state changes to [AccountStateDatabase], including the
 * end-of-epoch activity rewards and the burn of unclaimed activity rewards.
 */
class StateProcessor(
    private val db: AccountStateDatabase,
    private val onBurn: (suspend (String, Long) -> Unit)?,
) {

    companion object {
        /** Burn/penalty destination SARMD address. */
        const val BURN_SARMD = "SRMDBURN000000000000000000000000000"
    }

    /**
     * Settles every activity epoch that has fully elapsed up to [height].
     *
     * For each elapsed epoch, unclaimed activity rewards are burned first. Then
     * every tracked reward address (ascending) whose activity minutes yield
     * shares, and whose last mined height is outside the epoch, receives its
     * shares. Afterwards all activity minutes are reset and the epoch start
     * advances by one epoch.
     */
    private suspend fun settleActivityEpochBlocks(height: Long, networkTs: Long) {
        var start = db.getActivityEpochStart()
        // A start of zero or below counts as unset, so no epoch settles on this call.
        if (start <= 0L) {
            // First run: the epoch starts at the current height.
            db.setActivityEpochStart(height)
            return
        }
        val epochBlocks = 3333L
        // Catches up on every whole epoch that has elapsed. For example, with start 1000 and
        // height 7700, the epochs ending at 4333 and 7666 settle, and start becomes 7666.
        while (height - start >= epochBlocks) {
            // Runs before this epoch's shares are distributed.
            burnUnclaimedActivity()
            val end = start + epochBlocks
            val shares = ArrayList<Pair<String, Long>>()
            for (addr in db.getTrackedRewardAddresses().sorted()) {
                val minutes = db.getActivityMinutes(addr)
                val addrShares = ProtocolConstants.arscSharesFromEligibleBlocks(minutes)
                if (addrShares > 0L) {
                    val lastMined = db.getLastMinedHeight(addr)
                    // Addresses that mined a block within this epoch get no activity shares.
                    if (lastMined >= start && lastMined < end) {
                        continue
                    }
                    shares.add(addr to addrShares)
                }
            }
            distributeActivityShares(shares, networkTs)
            // All tracked addresses are reset, including those skipped for mining or earning zero
            // shares.
            for (addr in db.getTrackedRewardAddresses()) {
                db.setActivityMinutes(addr, 0L)
            }
            db.setActivityEpochStart(end)
            start = end
        }
    }

    /**
     * Burns every tracked address's outstanding claimable activity reward:
     * the claim is cleared and the amount is credited to [BURN_SARMD].
     */
    private suspend fun burnUnclaimedActivity() {
        for (addr in db.getTrackedRewardAddresses().sorted()) {
            val claimable = db.getActivityClaimable(addr)
            // Zero or negative amounts are left untouched and trigger no burn callback.
            if (claimable > 0L) {
                db.setActivityClaimable(addr, 0L)
                db.setActivityClaimableAt(addr, 0L)
                db.updateBalance(BURN_SARMD, claimable)
                onBurn?.invoke("activity_unclaimed", claimable)
            }
        }
    }
}
