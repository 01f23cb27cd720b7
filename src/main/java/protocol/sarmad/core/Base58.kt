/*
 * Encodes bytes as Base58 by repeatedly dividing their unsigned value by 58, and keeps each
 * leading zero byte as a '1'.
 */
package protocol.sarmad.core

import java.math.BigInteger

/** Base58 with the Bitcoin alphabet (no 0, O, I, l). */
object Base58 {
    const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

    private val BASE = BigInteger.valueOf(58)

    /** Each leading zero byte becomes a leading '1'. */
    fun encode(input: ByteArray): String {
        if (input.isEmpty()) return ""
        val leadingZeros = input.takeWhile { it == 0.toByte() }.size
        var value = BigInteger(1, input)
        val sb = StringBuilder()
        while (value.signum() > 0) {
            val qr = value.divideAndRemainder(BASE)
            sb.append(ALPHABET[qr[1].toInt()])
            value = qr[0]
        }
        repeat(leadingZeros) { sb.append(ALPHABET[0]) }
        // Digits come out least significant first, which is why the builder is reversed. Example:
        // bytes 00 00 01 give "2", then "11", which reverses to "112".
        return sb.reverse().toString()
    }
}
