/*
 * Computes the next proof-of-work target by comparing how long the last span of blocks took
 * against the expected time. The hex target is scaled in proportion, and both the size of one step
 * and the result are bounded.
 */
package protocol.sarmad.consensus

import java.math.BigInteger

/**
 * Retargeting (every 333 blocks, see BlockchainStorage.addBlock). The target is a 64-digit hex
 * number; a hash meets it when numerically at or below it, so a larger target is easier.
 */
object DifficultyAdjustment {
    /** One retarget changes the target by at most this factor either way. */
    const val MAX_FACTOR = 4L

    private val MAX_TARGET = BigInteger.ONE.shiftLeft(256).subtract(BigInteger.ONE)

    /**
     * New target = target * elapsed / expected, with elapsed clamped to expected/4..expected*4 and
     * the result to 1..2^256-1. A target that is not hex, or a non-positive expected time, is
     * returned unchanged.
     */
    fun adjustDifficulty(currentTarget: String, actualTimeSeconds: Long, expectedTimeSeconds: Long): String {
        val target = currentTarget.toBigIntegerOrNull(16) ?: return currentTarget
        if (expectedTimeSeconds <= 0L) return currentTarget
        // Example: expected 10,989 s and actual 50,000 s clamps to 43,956, so the target is
        // multiplied by exactly 4.
        val elapsed = actualTimeSeconds.coerceIn(expectedTimeSeconds / MAX_FACTOR, expectedTimeSeconds * MAX_FACTOR)
        val next = target.multiply(BigInteger.valueOf(elapsed))
            .divide(BigInteger.valueOf(expectedTimeSeconds))
            .max(BigInteger.ONE)
            .min(MAX_TARGET)
        // Padding keeps every result 64 digits long, the same width as the input.
        return next.toString(16).padStart(64, '0')
    }
}
