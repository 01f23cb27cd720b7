// Stand-in for io.github.novacrypto:BIP39, which the registry does not serve; built on bitcoinj's MnemonicCode.
package io.github.novacrypto.bip39

import io.github.novacrypto.bip39.wordlists.English

class MnemonicGenerator(private val wordList: English) {

    /** Receives the words and the single-space separators between them, in order. */
    fun interface Target {
        fun append(string: CharSequence)
    }

    fun createMnemonic(entropy: ByteArray, target: Target) {
        wordList.mnemonicCode.toMnemonic(entropy).forEachIndexed { i, word ->
            if (i > 0) target.append(" ")
            target.append(word)
        }
    }
}
