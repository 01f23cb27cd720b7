/*
 * Builds and reads the byte payload of contract calls. encode joins the opcode and its arguments
 * with '|' as UTF-8, and decode returns the full text. opcode takes the trimmed text before the
 * first '|', and payloadHex gives the form placed in signed bytes.
 */
package protocol.sarmad.core

/**
 * Contract call payload: UTF-8 text "OPCODE" or "OPCODE|arg|arg...", where the opcode is e.g.
 * "STAKE:SUBSCRIBE" or "PRODUCER:BOND".
 */
object ContractPayload {

    /**
     * Example: encode("STAKE:SUBSCRIBE", "3000000") gives "STAKE:SUBSCRIBE|3000000"; with no
     * arguments it gives just the opcode.
     */
    fun encode(opcode: String, vararg args: String): ByteArray =
        (listOf(opcode) + args).joinToString("|").toByteArray(Charsets.UTF_8)

    /** The whole payload text; null for a null or empty payload. */
    fun decode(payload: ByteArray?): String? {
        if (payload == null || payload.isEmpty()) return null
        return payload.toString(Charsets.UTF_8)
    }

    /** The opcode (text before the first '|'); null when there is no payload or it is blank. */
    fun opcode(payload: ByteArray?): String? =
        decode(payload)?.substringBefore('|')?.trim()?.ifEmpty { null }

    /** Lowercase hex of the payload, "" for null or empty; part of a transaction's signed bytes. */
    fun payloadHex(payload: ByteArray?): String =
        payload?.joinToString("") { "%02x".format(it) } ?: ""
}
