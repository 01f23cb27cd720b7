package protocol.sarmad.state

import protocol.sarmad.contracts.ActiveNodesContract
import protocol.sarmad.contracts.InviterContract
import protocol.sarmad.core.ProtocolConstants

class StateProcessor(
    private val db: AccountStateDatabase,
    private val onBurn: (suspend (ruleType: String, amount: Long) -> Unit)? = null,
) {
    companion object {
        private const val STAKING_ADDRESS  = "SRMD1STAKINGREWARD0000000000000000000"
        private const val BURN_ADDRESS     = "SRMDBURN000000000000000000000000000"
    }

    // ── UNCLAIMED REWARD EXPIRY — BURN ───────────────────────────────────────

    /**
     * Burns (permanently removes) all unclaimed rewards that have exceeded
     * their claim window.
     *
     * Each burn is:
     *   1. Deducted from STAKING_ADDRESS (staking rewards only)
     *   2. Credited to BURN_ADDRESS
     *   3. Reported via [onBurn]
     */
    /**
     * [height] is the current committed chain height.
     * While ARSC block-epoch mode is active (by height or as recorded in the database),
     * activity rewards are not expired here.
     */
    private suspend fun expireUnclaimedRewards(networkTs: Long, height: Long = 0L) {
        // Hours are converted to seconds to match networkTs, so 24 hours becomes 86,400.
        val inviterWindow = InviterContract.claimWindowHours() * 3600L
        val arscEpochActive = ProtocolConstants.arscBlockEpochActive(height) || db.isArscBlockEpochMode()
        val stakingWindow = 2_505_600
        // Staking and inviter rewards: time-based windows, never gated by ARSC mode.
        // Activity rewards: skipped while ARSC block-epoch mode is active.

        // Staking delegator rewards
        for (addr in db.getTrackedStakingAddresses().sorted()) {
            val claimable = db.getStakingRewardClaimable(addr)
            if (claimable <= 0L) continue
            val claimableAt = db.getStakingRewardClaimableAt(addr)
            if (networkTs - claimableAt < stakingWindow) continue
            val stakingBalance = db.getContractBalance(STAKING_ADDRESS)
            // The burn is capped by the staking contract balance. For example, claimable 500 with
            // balance 300 burns 300, and the full 500 claim is still cleared.
            val burnAmt = minOf(claimable, stakingBalance)
            // The claim is reset before the balance check, so it is zeroed even when nothing is
            // burned.
            db.setStakingRewardClaimable(addr, 0L)
            if (burnAmt > 0L) {
                db.setContractBalance(STAKING_ADDRESS, stakingBalance - burnAmt)
                db.updateBalance(BURN_ADDRESS, burnAmt)
                onBurn?.invoke("staking_unclaimed", burnAmt)
            }
        }

        // Inviter and activity rewards from tracked reward addresses
        for (addr in db.getTrackedRewardAddresses().sorted()) {
            // Inviter reward: claim window from InviterContract
            val inv = db.getInviterClaimable(addr)
            if (inv > 0L) {
                val updatedAt = db.getInviterClaimableUpdatedAt(addr)
                if (networkTs - updatedAt >= inviterWindow) {
                    db.setInviterClaimable(addr, 0L)
                    db.updateBalance(BURN_ADDRESS, inv)
                    onBurn?.invoke("inviter_reward", inv)
                }
            }

            // Activity reward: time-based, only outside ARSC block-epoch mode
            if (!arscEpochActive) {
                val act = db.getActivityClaimable(addr)
                if (act > 0L) {
                    val updatedAt = db.getActivityClaimableAt(addr)
                    if (updatedAt > 0L && networkTs - updatedAt >= ActiveNodesContract.claimWindowSeconds()) {
                        db.setActivityClaimable(addr, 0L)
                        db.setActivityClaimableAt(addr, 0L)
                        db.updateBalance(BURN_ADDRESS, act)
                        onBurn?.invoke("activity_unclaimed", act)
                    }
                }
            }
        }
    }

}
