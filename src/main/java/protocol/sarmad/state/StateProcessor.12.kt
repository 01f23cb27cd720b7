package protocol.sarmad.state

class StateProcessor(
    private val db: AccountStateDatabase,
    private val onBurn: (suspend (String, Long) -> Unit)? = null,
) {
    /**
     * Accrue inviter reward: 1000000 vsrd to the inviter.
     * Daily cap: 333000000 vsrd per inviter per day.
     * The part of the reward above the cap is burned.
     */
    private suspend fun accrueInviterReward(inviterAddress: String, networkTs: Long) {
        // Day buckets are 86400-unit windows, so networkTs 172800 falls in day 2.
        val dayNumber = networkTs / 86400L
        val accruedToday = db.getInviterDailyAccrued(inviterAddress, dayNumber)

        val remaining = 333000000L - accruedToday  // daily cap (in vsrd)
        if (remaining > 0L) {
            val rewardAmount = minOf(1000000L, remaining)
            // Reward plus burn always totals 1000000; e.g. accruedToday 332500000 leaves 500000 to
            // pay and 500000 to burn.
            val cappedBurn = 1000000L - rewardAmount
            if (cappedBurn > 0L) {
                onBurn?.invoke("inviter_reward", cappedBurn)
                db.updateBalance("SRMDBURN000000000000000000000000000", cappedBurn)
            }
            // Accrue to inviter's claimable reward pool
            val currentClaimable = db.getInviterClaimable(inviterAddress)
            db.setInviterClaimable(inviterAddress, currentClaimable + rewardAmount)
            db.setInviterClaimableUpdatedAt(inviterAddress, networkTs)
            // Only the paid part counts toward the cap.
            db.setInviterDailyAccrued(inviterAddress, dayNumber, accruedToday + rewardAmount)
        } else {
            // Daily cap exceeded — full reward burned
            onBurn?.invoke("inviter_reward", 1000000L)
            db.updateBalance("SRMDBURN000000000000000000000000000", 1000000L)
            // Returning here skips trackRewardAddress, so a call that burns the full reward adds
            // no tracking.
            return
        }

        // Track inviter for future settlement
        db.trackRewardAddress(inviterAddress)
    }
}
