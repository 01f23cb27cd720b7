/*
 * Fixed timing rules for activity rewards, read through getters. Credited heartbeats are at least
 * 600 s apart, and each accepted one credits 10 minutes (600 / 60). A reward stays claimable for
 * 3,600 s, which is six heartbeat intervals.
 */
package protocol.sarmad.contracts

/**
 * Active-nodes (activity) reward rules for heartbeats and claims. Times are in seconds of
 * network time.
 */
object ActiveNodesContract {
    /** Least time between two credited heartbeats of one node: 10 minutes. */
    private const val HEARTBEAT_INTERVAL_SECONDS = 600L

    /** Seconds an activity reward stays claimable before it is burned: 1 hour. */
    private const val CLAIM_WINDOW_SECONDS = 3600L

    fun heartbeatIntervalSeconds(): Long = HEARTBEAT_INTERVAL_SECONDS

    /** Activity minutes credited per accepted heartbeat: the interval it covers. */
    fun heartbeatCreditMinutes(): Long = HEARTBEAT_INTERVAL_SECONDS / 60L

    fun claimWindowSeconds(): Long = CLAIM_WINDOW_SECONDS
}
