package protocol.sarmad.state

import protocol.sarmad.contracts.StakingRewardContract

class StateProcessor(
    private val db: AccountStateDatabase,
    private val onBurn: (suspend (sourceReason: String, amount: Long) -> Unit)? = null
) {

    /**
     * Materialize staking reward state for each month after the last materialized one, up to
     * and including the month of the given network timestamp. For each month this sets:
     * - the claimable reward of every tracked staking address
     * - the staking contract drawdown and burn for rewards whose claim window has lapsed
     */
    private suspend fun materializeStakingRewards(networkTimestamp: Long) {
        val currentMonth = StakingRewardContract.monthIndexFromTimestamp(networkTimestamp)
        var lastMaterialized = db.getLastMaterializedStakingPeriod()

        // First activation: initialize cursor to avoid backfilling historical months
        if (lastMaterialized < 0L) {
            lastMaterialized = currentMonth - 1L
        }

        // Nothing new to do
        if (lastMaterialized >= currentMonth) {
            return
        }

        // Sorted so the processing order is deterministic.
        val addresses = db.getTrackedStakingAddresses().sorted()
        // Read once, so every period in this run uses the same share total.
        val totalMaturedShares = db.getMaturedStakingSharesTotal()

        for (periodIndex in (lastMaterialized + 1L)..currentMonth) {
            // 2592000 seconds = 30 days per period
            val periodStart = periodIndex * 2592000L

            // Re-read every period, so an earlier period's drawdown in this run shrinks the pool
            // for later periods.
            val currentStakingPool = db.getContractBalance("SRMD1STAKINGREWARD0000000000000000000")
            val theoreticalMonthlyPool =
                StakingRewardContract.monthlyPoolFromBalance(currentStakingPool)

            val shareValue =
                StakingRewardContract.shareValue(theoreticalMonthlyPool, totalMaturedShares)

            // 2505600 seconds = 29 days after the period start
            val claimWindowExpired =
                (networkTimestamp - periodStart) >= 2505600L

            var totalMonthlyPayoutToContract = 0L

            for (address in addresses) {
                val shares = db.getStakingShares(address)
                val monthlyPayout = StakingRewardContract.userPayout(shares, shareValue)

                db.setStakingRewardPeriod(address, periodIndex)
                db.setStakingRewardClaimableAt(address, periodStart)

                // Lapse is measured from the current timestamp, so backlogged older periods lapse
                // at once. For example, period 10 starts at 25,920,000 and lapses from 28,425,600.
                if (claimWindowExpired) {
                    db.setStakingRewardClaimable(address, 0)
                    totalMonthlyPayoutToContract += monthlyPayout
                } else {
                    db.setStakingRewardClaimable(address, monthlyPayout)
                }
            }

            // Rewards left unclaimed after the claim window lapsed are removed from the
            // staking reward contract (at most its balance) and added to burn.
            val payoutLeavingContract = minOf(totalMonthlyPayoutToContract, currentStakingPool)

            // The cap keeps the contract balance from going negative. A zero total skips the
            // transfer and the burn callback.
            if (payoutLeavingContract > 0) {
                db.setContractBalance(
                    "SRMD1STAKINGREWARD0000000000000000000",
                    currentStakingPool - payoutLeavingContract
                )
                db.updateBalance("SRMDBURN000000000000000000000000000", payoutLeavingContract)
                onBurn?.invoke("staking_unclaimed", payoutLeavingContract)
            }

            // The cursor advances after each period, so an interruption resumes after the last
            // completed period.
            db.setLastMaterializedStakingPeriod(periodIndex)
        }
    }
}
