/*
 * Fixed inviter-reward rules read through getters: the smallest claim is 1,000,000 base units and
 * the claim window is 24 hours.
 */
package protocol.sarmad.contracts

/**
 * Inviter (referral) reward rules. Amounts are in base units (1 SRMD = 1,000,000 units).
 */
object InviterContract {
    /** Smallest claimable amount: one inviter reward, 1 SRMD. */
    private const val MIN_CLAIM = 1_000_000L

    /** Hours an accrued inviter reward stays claimable before it is burned. */
    private const val CLAIM_WINDOW_HOURS = 24L

    fun minClaim(): Long = MIN_CLAIM

    fun claimWindowHours(): Long = CLAIM_WINDOW_HOURS
}
