/*
 * Verifies ML-DSA-87 signatures over raw bytes. The hex overload rejects empty strings, decodes
 * both hex inputs and passes them to the byte overload. That overload builds key parameters, feeds
 * the data to a verifying signer and turns any exception into false.
 */
package protocol.sarmad.core

import org.bouncycastle.pqc.crypto.mldsa.MLDSAParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPublicKeyParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSASigner

object SignatureVerifier {

    private val params = MLDSAParameters.ml_dsa_87

    /**
     * True only for a valid ML-DSA-87 signature by the public key.
     * Returns false if either hex string is empty or not hex.
     */
    fun verify(data: ByteArray, signatureHex: String, publicKeyHex: String): Boolean {
        if (signatureHex.isEmpty() || publicKeyHex.isEmpty()) return false
        // A chunk with non-hex characters makes toInt throw, and runCatching turns that into false
        // instead of an exception.
        val sig = runCatching { hexToBytes(signatureHex) }.getOrElse { return false }
        val pub = runCatching { hexToBytes(publicKeyHex) }.getOrElse { return false }
        return verify(data, sig, pub)
    }

    fun verify(data: ByteArray, signature: ByteArray, publicKey: ByteArray): Boolean {
        return try {
            val pubParams = MLDSAPublicKeyParameters(params, publicKey)
            val signer = MLDSASigner()
            // The false argument puts the signer in verification mode.
            signer.init(false, pubParams)
            signer.update(data, 0, data.size)
            signer.verifySignature(signature)
        } catch (e: Exception) {
            false
        }
    }

    private fun hexToBytes(hex: String): ByteArray {
        // Each two-character chunk becomes one byte, so "ff01" becomes [-1, 1].
        return hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
}
