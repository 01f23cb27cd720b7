/*
 * Parses and checks hunt proofs. parseHunt splits a heartbeat payload into opcode, target and
 * score. isValid accepts the score when both addresses are well formed and differ, and the hash
 * for the current or previous 600 s window starts with 16 zero bits, meaning two zero bytes.
 * Because the previous window is also accepted, a proof found just before a window boundary still
 * counts; for example, networkTs 1,200 tries windows 2 and 1.
 */
package protocol.sarmad.core

/**
 * Hunt proof carried by an activity heartbeat: payload "ACTIVE:HEARTBEAT|HUNT|<target>|<score>".
 * The score is a work nonce: SHA3-256("hunter|target|window|score") must start with
 * [ZERO_BITS] zero bits, where window is networkTs / [WINDOW_SECONDS] (current or previous window).
 */
object HuntProof {
    const val TAG = "HUNT"
    const val WINDOW_SECONDS = 600L
    const val ZERO_BITS = 16

    /** (opcode, target address, score), or null when the payload carries no hunt proof. */
    fun parseHunt(payload: ByteArray?): Triple<String, String, Long>? {
        val parts = ContractPayload.decode(payload)?.split('|') ?: return null
        // There must be exactly four parts with HUNT second; the opcode in the first part is
        // returned unchecked.
        if (parts.size != 4 || parts[1] != TAG) return null
        val score = parts[3].toLongOrNull() ?: return null
        return Triple(parts[0], parts[2], score)
    }

    fun isValid(hunter: String, target: String, score: Long, networkTs: Long): Boolean {
        if (score < 0L || hunter == target) return false
        if (!AddressUtils.isValidSrmdAddress(hunter) || !AddressUtils.isValidSrmdAddress(target)) return false
        val window = networkTs / WINDOW_SECONDS
        return meetsWork(hunter, target, window, score) || meetsWork(hunter, target, window - 1, score)
    }

    private fun meetsWork(hunter: String, target: String, window: Long, score: Long): Boolean {
        val digest = HashUtils.sha3_256("$hunter|$target|$window|$score".toByteArray(Charsets.UTF_8))
        for (i in 0 until ZERO_BITS) {
            // Reads bits most significant first within byte i / 8; for example, i = 9 tests bit 6
            // of byte 1.
            if ((digest[i / 8].toInt() shr (7 - i % 8)) and 1 != 0) return false
        }
        return true
    }
}
