// Stand-in for io.github.novacrypto:BIP39, which the registry does not serve; built on bitcoinj's MnemonicCode.
package io.github.novacrypto.bip39.wordlists

import org.bitcoinj.crypto.MnemonicCode

/** The BIP39 English word list (bitcoinj's MnemonicCode.INSTANCE reads the same list). */
enum class English {
    /**
     * Lacks the library's getWord and getSpace.
     */
    INSTANCE;

    val mnemonicCode: MnemonicCode get() = MnemonicCode.INSTANCE
}
