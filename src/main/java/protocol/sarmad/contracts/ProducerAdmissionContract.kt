package protocol.sarmad.contracts

/**
 * Producer admission: a producer needs a locked bond of 3 SRMD (3,000,000 base units) with no
 * unbond started.
 */
object ProducerAdmissionContract {
    /** The producer bond: 3 SRMD. */
    const val BOND_AMOUNT = 3_000_000L

    /** True when [bondLocked] covers the bond and no unbond is pending ([unbondAt] 0 = not unbonding). */
    fun isActiveBond(bondLocked: Long, unbondAt: Long): Boolean =
        bondLocked >= BOND_AMOUNT && unbondAt <= 0L
}
