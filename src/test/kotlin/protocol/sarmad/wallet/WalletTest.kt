/*
 * Checks that a wallet restored from its seed phrase, even in upper case with a trailing space,
 * has the same valid address and signs transactions that verify under its public key. It also
 * checks that bad checksums, unknown words and the empty phrase are refused both by
 * isValidSeedPhrase and by createFromSeedPhrase.
 */
package protocol.sarmad.wallet

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import protocol.sarmad.core.AddressUtils
import protocol.sarmad.core.SignatureVerifier

class WalletTest {

    @Test
    fun restoredWalletSignsForTheSameAddress() {
        val (wallet, phrase) = Wallet().createNew()
        val restored = Wallet().createFromSeedPhrase(phrase.uppercase() + " ")
        assertEquals(wallet.getAddress(), restored.getAddress())
        assertTrue(AddressUtils.isValidSrmdAddress(restored.getAddress()))

        val tx = restored.createSignedTransaction(AddressUtils.publicKeyToAddress(byteArrayOf(1)), 1_000L)
        assertEquals(wallet.getAddress(), tx.fromAddress)
        assertEquals(wallet.getAddress(), AddressUtils.publicKeyToAddress(wallet.getPublicKey()))
        assertTrue(SignatureVerifier.verify(tx.toBytesForSigning(), tx.signature, wallet.getPublicKeyHex()))
        // Raising the amount by 1 changes the signed bytes, so the original signature must fail
        // against the key that the transaction names.
        assertFalse(SignatureVerifier.verify(tx.copy(amount = 1_001L).toBytesForSigning(), tx.signature, tx.signerPublicKey))
    }

    @Test
    fun invalidSeedPhrasesAreRefused() {
        val badChecksum = List(12) { "abandon" }.joinToString(" ")
        val notAWord = List(11) { "abandon" }.joinToString(" ") + " sarmad"
        for (phrase in listOf(badChecksum, notAWord, "")) {
            assertFalse(Wallet.isValidSeedPhrase(phrase))
            assertThrows(IllegalArgumentException::class.java) { Wallet().createFromSeedPhrase(phrase) }
        }
    }
}
