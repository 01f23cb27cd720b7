/*
 * Derives an SRMD address from a public key, and checks address text by its structure only: the
 * prefix, the Base58 alphabet, and a body that would decode to exactly 32 bytes.
 */
package protocol.sarmad.core

import java.math.BigInteger

/**
 * SRMD addresses: "SRMD" + Base58(SHA3-256(publicKey)), the same rule as
 * WalletCrypto.publicKeyToAddress.
 */
object AddressUtils {
    private const val PREFIX = "SRMD"

    fun publicKeyToAddress(publicKey: ByteArray): String =
        PREFIX + Base58.encode(HashUtils.sha3_256(publicKey))

    /**
     * True when [address] is "SRMD" followed by Base58 text that decodes to a 32-byte hash.
     * Contract addresses such as "SRMD1INVITER000..." contain '0' and are not accepted.
     */
    fun isValidSrmdAddress(address: String?): Boolean {
        if (address == null || !address.startsWith(PREFIX)) return false
        val body = address.substring(PREFIX.length)
        if (body.isEmpty() || body.any { it !in Base58.ALPHABET }) return false
        // Each leading '1' stands for a zero byte that the numeric value cannot show, matching how
        // Base58.encode writes such bytes.
        val leadingZeros = body.takeWhile { it == Base58.ALPHABET[0] }.length
        var value = BigInteger.ZERO
        for (c in body) value = value.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(Base58.ALPHABET.indexOf(c).toLong()))
        val valueBytes = if (value.signum() == 0) 0 else (value.bitLength() + 7) / 8
        // Example: a 32-byte hash whose first byte is zero gives one '1' plus a 31-byte value, and
        // 1 + 31 = 32.
        return leadingZeros + valueBytes == 32
    }
}
