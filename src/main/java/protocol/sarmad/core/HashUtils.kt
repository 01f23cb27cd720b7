/*
 * Computes SHA3-256 digests as bytes or lowercase hex. Each call gets a fresh MessageDigest, so no
 * digest state is shared between calls or threads.
 */
package protocol.sarmad.core

import java.security.MessageDigest

/** SHA3-256 helpers (JDK provider). */
object HashUtils {

    fun sha3_256(data: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA3-256").digest(data)

    /** SHA3-256 as 64 lowercase hex digits. */
    fun sha3_256Hex(data: ByteArray): String =
        sha3_256(data).joinToString("") { "%02x".format(it) }
}
