// Stand-in for io.github.novacrypto:BIP39, which the registry does not serve; built on bitcoinj's MnemonicCode.
package io.github.novacrypto.bip39

import io.github.novacrypto.bip39.wordlists.English

class MnemonicValidator private constructor(private val wordList: English) {

    /** Throws (bitcoinj's MnemonicException) on an unknown word, a wrong word count or a bad checksum. */
    fun validate(mnemonic: CharSequence) {
        // The library throws its own exception types, not bitcoinj's.
        wordList.mnemonicCode.check(mnemonic.split(" "))
    }

    companion object {
        @JvmStatic
        fun ofWordList(wordList: English): MnemonicValidator = MnemonicValidator(wordList)
    }
}
