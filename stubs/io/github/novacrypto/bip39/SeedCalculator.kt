// Stand-in for io.github.novacrypto:BIP39, which the registry does not serve; built on bitcoinj's MnemonicCode.
package io.github.novacrypto.bip39

import org.bitcoinj.crypto.MnemonicCode

class SeedCalculator {

    /** BIP39 seed (PBKDF2-HMAC-SHA512, 2048 rounds, salt "mnemonic" + passphrase): 64 bytes. */
    fun calculateSeed(mnemonic: String, passphrase: String): ByteArray =
        MnemonicCode.toSeed(mnemonic.split(" "), passphrase)
}
