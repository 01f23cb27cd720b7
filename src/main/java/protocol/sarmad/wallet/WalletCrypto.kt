package protocol.sarmad.wallet

import java.security.SecureRandom
import org.bouncycastle.pqc.crypto.mldsa.MLDSAParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPrivateKeyParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPublicKeyParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSASigner
import protocol.sarmad.core.Base58
import protocol.sarmad.core.HashUtils

/**
 * Wallet cryptographic operations using ML-DSA-87 (post-quantum).
 */
object WalletCrypto {

    private val mldsaParams = MLDSAParameters.ml_dsa_87
    private val secureRandom = SecureRandom()

    /**
     * Data class equality compares these ByteArray fields by reference, not content.
     */
    data class KeyPair(
        val publicKey: ByteArray,
        val privateKey: ByteArray
    ) {
        // Each byte gives two lowercase hex digits, so -1 prints as "ff".
        fun publicKeyHex(): String = publicKey.joinToString("") { "%02x".format(it) }
    }

    /**
     * Generate a new ML-DSA-87 keypair from random bytes.
     */
    fun generateKeyPair(): KeyPair {
        // These 48 random bytes are hashed down to a 32-byte seed, so their length only feeds the
        // hash.
        val seed = secureRandom.generateSeed(48)
        return generateKeyPairFromSeed(seed)
    }

    /**
     * Generate keypair from a seed.
     * Uses SHA3-256(seed) as the private key seed for deterministic derivation.
     */
    fun generateKeyPairFromSeed(seed: ByteArray): KeyPair {
        // Derive a 32-byte private seed deterministically from the input seed
        val derivedSeed = HashUtils.sha3_256(seed)

        // Build the private key from the derived seed
        val seedParams = MLDSAPrivateKeyParameters(mldsaParams, derivedSeed)
        val pubKey = seedParams.publicKeyParameters.encoded
        // The same seed always yields the same pair, so the seed alone can restore a wallet.
        val privKey = seedParams.encoded

        return KeyPair(pubKey, privKey)
    }

    /**
     * Derive address from ML-DSA-87 public key.
     * SRMD + Base58(SHA3-256(publicKey))
     */
    fun publicKeyToAddress(publicKey: ByteArray): String {
        val pubKeyHash = HashUtils.sha3_256(publicKey)
        // The hash is always 32 bytes, and one public key always maps to one address.
        return "SRMD" + Base58.encode(pubKeyHash)
    }

    /**
     * Sign data with ML-DSA-87.
     * privateKey may be a 32-byte seed; publicKey is needed for reconstruction otherwise.
     */
    fun sign(data: ByteArray, privateKey: ByteArray, publicKey: ByteArray): ByteArray {
        // Reconstruct the full private key from the stored key and public key
        val fullPrivKey = reconstructPrivateKey(privateKey, publicKey)
        val signer = MLDSASigner()
        signer.init(true, fullPrivKey)
        signer.update(data, 0, data.size)
        return signer.generateSignature()
    }

    /**
     * Verify ML-DSA-87 signature.
     */
    fun verify(data: ByteArray, signature: ByteArray, publicKey: ByteArray): Boolean {
        val pubKeyParams = MLDSAPublicKeyParameters(mldsaParams, publicKey)
        val verifier = MLDSASigner()
        verifier.init(false, pubKeyParams)
        verifier.update(data, 0, data.size)
        return verifier.verifySignature(signature)
    }

    private fun reconstructPrivateKey(seed: ByteArray, publicKey: ByteArray): MLDSAPrivateKeyParameters {
        // A 32-byte key is taken as a seed and the public key is ignored; any other length is read
        // as a full private key encoding paired with the public key.
        if (seed.size == 32) {
            // Seed-only format — reconstruct from seed
            return MLDSAPrivateKeyParameters(mldsaParams, seed)
        }
        // Fallback: treat seed as full private key encoding
        val pubKeyParams = MLDSAPublicKeyParameters(mldsaParams, publicKey)
        return MLDSAPrivateKeyParameters(mldsaParams, seed, pubKeyParams)
    }
}
