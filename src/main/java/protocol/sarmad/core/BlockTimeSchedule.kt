/*
 * Fixed block spacing: each block is expected 33 s after the previous one, so a previous timestamp
 * of 1,000 gives 1,033.
 */
package protocol.sarmad.core

object BlockTimeSchedule {
    /** Target block interval: 333 blocks are expected to take 10,989 s (see DifficultyAdjustment callers). */
    const val BLOCK_TIME_SECONDS = 33L

    /** Timestamp (seconds) of the block after one stamped [previousBlockTimestampSeconds]. */
    fun nextBlockTimestamp(previousBlockTimestampSeconds: Long): Long =
        previousBlockTimestampSeconds + BLOCK_TIME_SECONDS
}
