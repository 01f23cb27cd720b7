/*
 * Checks that adjustDifficulty scales a 64-digit hex target by elapsed time over expected time.
 */
package protocol.sarmad.consensus

import org.junit.Assert.assertEquals
import org.junit.Test

class DifficultyAdjustmentTest {
    private fun hex(v: Int) = v.toString(16).padStart(64, '0')

    @Test
    fun retargetsByElapsedTimeWithinTheClamp() {
        // Twice as fast halves the target; elapsed is clamped to expected/4..expected*4; the
        // result never exceeds 2^256-1.
        assertEquals(hex(0x800), DifficultyAdjustment.adjustDifficulty(hex(0x1000), 50, 100))
        // Elapsed 1,000 clamps to 400, so 0x1000 × 400 / 100 = 0x4000. On the next check, elapsed
        // 0 clamps to 25 and gives 0x400.
        assertEquals(hex(0x4000), DifficultyAdjustment.adjustDifficulty(hex(0x1000), 1_000, 100))
        assertEquals(hex(0x400), DifficultyAdjustment.adjustDifficulty(hex(0x1000), 0, 100))
        assertEquals("f".repeat(64), DifficultyAdjustment.adjustDifficulty("f".repeat(64), 400, 100))
    }
}
