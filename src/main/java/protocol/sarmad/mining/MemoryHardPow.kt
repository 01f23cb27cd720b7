package protocol.sarmad.mining

import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

class MemoryHardPow(
    memoryBytes: Long = 349175808L
) {
    /**
     * Memory is given in bytes, but Argon2 takes KiB. Anything under 64 MiB is raised to 65536
     * KiB, so small values still cost that much.
     */
    private val memoryKb = (memoryBytes / 1024).coerceAtLeast(65536L).toInt()
    private val salt = ByteArray(16)
    private val hashLen = 32

    /**
     * Computes the Argon2id hash for the given block header and nonce.
     *
     * @param blockHeaderHash  SHA3-256 hash of the serialized block header (without nonce)
     * @param nonce            The nonce candidate
     * @return                 32-byte Argon2id hash
     */
    fun compute(blockHeaderHash: ByteArray, nonce: Long): ByteArray {
        // The nonce enters as decimal text. For example, 42 appends the two bytes "42", so input
        // length grows with the digit count.
        val nonceBytes = nonce.toString().toByteArray(Charsets.UTF_8)
        val input = blockHeaderHash + nonceBytes

        // Producer and verifier need identical parameters and salt, or the same input gives a
        // different hash.
        val params = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withIterations(2)
            .withMemoryAsKB(memoryKb)
            .withParallelism(1)
            .withSalt(salt)
            .build()

        val argon2 = Argon2BytesGenerator()
        argon2.init(params)

        val hash = ByteArray(hashLen)
        argon2.generateBytes(input, hash, 0, hashLen)
        return hash
    }

    /**
     * Computes hash and returns as hex string.
     */
    fun computeHex(blockHeaderHash: ByteArray, nonce: Long): String {
        return toHexString(compute(blockHeaderHash, nonce))
    }

    /**
     * Checks if the computed hash meets the difficulty target.
     * The hash is valid if it numerically less-than-or-equal to the target.
     *
     * @param hashResult       The Argon2id output hash (32 bytes)
     * @param difficultyTarget The difficulty target as a 64-char hex string
     * @return                 True if the hash meets the target (lower is better)
     */
    fun meetsTarget(hashResult: ByteArray, difficultyTarget: String): Boolean {
        val targetBytes = hexToBytes(difficultyTarget)
        // A target that doesn't decode to exactly 32 bytes never matches. Non-hex characters throw
        // NumberFormatException.
        if (targetBytes.size != hashResult.size) return false

        // Bytes compare unsigned, most significant first, as big-endian 256-bit numbers.
        for (i in hashResult.indices) {
            val hashByte = (hashResult[i].toInt() and 0xFF)
            val targetByte = (targetBytes[i].toInt() and 0xFF)

            if (hashByte < targetByte) return true
            if (hashByte > targetByte) return false
        }
        return true  // equal means valid
    }

    private fun hexToBytes(hex: String): ByteArray {
        return hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    private fun toHexString(bytes: ByteArray): String {
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
