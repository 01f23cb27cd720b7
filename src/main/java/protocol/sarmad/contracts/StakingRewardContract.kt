/*
 * Pure staking rules over amounts in base units. A subscription must lie within 3–33 SRMD
 * inclusive, network time maps to 30-day month indexes, and a stake is eligible after 3 paid
 * months. A month's payout runs from the contract balance to a 3% pool, then to a per-share value,
 * then to each staker's rounded-down payout. Example: a balance of 100,000,000 gives a pool of
 * 3,000,000; over 7 shares one share is worth about 428,571.43, so 2 shares pay 857,142.
 */
package protocol.sarmad.contracts

/**
 * Staking reward rules: monthly subscriptions of 3–33 SRMD, activation after enough paid
 * months, and a monthly reward pool split over the matured shares. Amounts are in base units
 * (1 SRMD = 1,000,000 units).
 */
object StakingRewardContract {
    /** Smallest monthly subscription: 3 SRMD. */
    const val MIN_SUBSCRIPTION = 3_000_000L

    /** Largest monthly subscription: 33 SRMD. */
    const val MAX_SUBSCRIPTION = 33_000_000L

    /** One staking month (period): 2,592,000 seconds = 30 days. */
    const val MONTH_SECONDS = 2_592_000L

    /** Paid months needed before the stake can be activated. */
    const val REQUIRED_PAID_MONTHS = 3

    /** Share of the staking contract balance paid out per month, in percent. */
    private const val MONTHLY_POOL_PERCENT = 3L

    /**
     * Both bounds are inclusive: 3,000,000 and 33,000,000 pass, while 2,999,999 fails.
     */
    fun isValidSubscriptionAmount(amount: Long): Boolean =
        amount in MIN_SUBSCRIPTION..MAX_SUBSCRIPTION

    /** Month (period) index of a network timestamp in seconds; period i starts at i * 2,592,000. */
    fun monthIndexFromTimestamp(networkTs: Long): Long = networkTs / MONTH_SECONDS

    /**
     * Example: 2 paid months gives false and 3 gives true; a timestamp of 5,184,000 falls in month
     * 2.
     */
    fun isEligible(paidMonths: Int): Boolean = paidMonths >= REQUIRED_PAID_MONTHS

    /** The pool paid out for one month from the current contract balance. */
    fun monthlyPoolFromBalance(balance: Long): Long =
        if (balance <= 0L) 0L else balance * MONTHLY_POOL_PERCENT / 100L

    /** Value of one share unit: the monthly pool divided over all matured shares. */
    fun shareValue(monthlyPool: Long, totalShares: Long): Double =
        if (monthlyPool <= 0L || totalShares <= 0L) 0.0 else monthlyPool.toDouble() / totalShares.toDouble()

    /** One staker's monthly payout in base units, rounded down. */
    fun userPayout(shares: Long, shareValue: Double): Long =
        if (shares <= 0L || shareValue <= 0.0) 0L else Math.floor(shares.toDouble() * shareValue).toLong()
}
