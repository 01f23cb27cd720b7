/*
 * Holds a wallet's key pairs, derived from a BIP39 mnemonic, and builds signed transactions for
 * plain transfers and contract calls. createNew makes a 24-word phrase and hands it to
 * createFromSeedPhrase, which normalizes and validates it, computes the seed with an empty
 * passphrase and derives key pair 0; generateAddress appends one more pair at the next index.
 * Every contract helper goes through createSignedTransaction, which fills a Transaction, signs
 * toBytesForSigning() and returns a copy carrying the hex signature. One of the create methods
 * must run first: before that keyPairs is empty, getAddress returns "", and the methods that call
 * keyPairs.first() throw NoSuchElementException.
 */
package protocol.sarmad.wallet

import io.github.novacrypto.bip39.MnemonicGenerator
import io.github.novacrypto.bip39.MnemonicValidator
import io.github.novacrypto.bip39.SeedCalculator
import io.github.novacrypto.bip39.wordlists.English
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import protocol.sarmad.contracts.ProducerAdmissionContract
import protocol.sarmad.contracts.StakingRewardContract
import protocol.sarmad.core.AddressUtils
import protocol.sarmad.core.ContractPayload
import protocol.sarmad.core.ProtocolConstants
import protocol.sarmad.core.SarmadAmount
import protocol.sarmad.core.Transaction

/**
 * Wallet Class - Seed phrase (BIP39), key derivation, signing, transaction creation.
 */
class Wallet {
    /**
     * A pair's position in this list is its derivation index: createFromSeedPhrase derives index 0
     * and generateAddress derives index keyPairs.size, so positions and indices stay equal.
     */
    private var keyPairs: MutableList<WalletCrypto.KeyPair> = mutableListOf()
    private var currentAddressIndex: Int = 0
    var seedPhrase: String? = null
        private set
    var inviterAddress: String? = null
        private set

    /** Set inviter once; returns false if the address is invalid or an inviter is already set. */
    fun setInviterOnce(address: String?): Boolean {
        if (address.isNullOrBlank()) return false
        // Strips whitespace, control characters, zero-width and bidirectional formatting marks and
        // the byte-order mark, then keeps at most 64 characters, so an address pasted with a
        // trailing zero-width space is validated without it.
        val cleaned = address.filter { ch ->
            !ch.isWhitespace() && !Character.isISOControl(ch) &&
                ch !in '\u200B'..'\u200F' &&
                ch !in '\u202A'..'\u202E' &&
                ch !in '\u2066'..'\u2069' &&
                ch != '\uFEFF'
        }.take(64)
        if (!AddressUtils.isValidSrmdAddress(cleaned)) return false
        // Validity is checked first, so an invalid address returns false whether or not an inviter
        // exists. createFromSeedPhrase does not clear this field, so an inviter set earlier on the
        // same instance survives a re-import.
        if (inviterAddress != null) return false
        inviterAddress = cleaned
        return true
    }

    companion object {
        /**
         * Trims the phrase, lowercases it with Locale.ROOT so the result does not depend on the
         * default locale, and collapses each run of whitespace into one space, e.g. "  Abandon\n
         * ABOUT " becomes "abandon about".
         */
        fun normalizeSeedPhrase(phrase: String): String =
            phrase.trim().lowercase(Locale.ROOT).replace("\\s+".toRegex(), " ")

        fun isValidSeedPhrase(phrase: String): Boolean {
            return try {
                // The validator signals a bad word, length or checksum by throwing, and any
                // exception is turned into false.
                MnemonicValidator.ofWordList(English.INSTANCE).validate(normalizeSeedPhrase(phrase))
                true
            } catch (e: Exception) {
                false
            }
        }
    }

    fun createFromSeedPhrase(phrase: String, inviter: String? = null): Wallet {
        val normalized = normalizeSeedPhrase(phrase)
        // Throws IllegalArgumentException on an invalid phrase before any state changes;
        // normalizing again inside isValidSeedPhrase gives the same string.
        require(isValidSeedPhrase(normalized)) { "Invalid seed phrase" }

        seedPhrase = normalized
        // The seed comes from the normalized text, so phrases that differ only in case or spacing
        // produce the same keys.
        val seed = SeedCalculator().calculateSeed(normalized, "") // empty BIP39 passphrase

        // Replaces every previously derived pair, leaving the wallet with one address at index 0.
        keyPairs = mutableListOf(deriveKeyPair(seed, 0))
        currentAddressIndex = 0

        if (inviter != null) {
            // The Boolean result is dropped, so an invalid or extra inviter never makes the import
            // fail.
            setInviterOnce(inviter)
        }

        return this
    }

    fun createNew(inviter: String? = null): Pair<Wallet, String> {
        val phrase = generateMnemonic()
        createFromSeedPhrase(phrase, inviter)
        // Returns this same instance together with the phrase so the caller can show it for
        // backup.
        return Pair(this, phrase)
    }

    fun generateAddress(): String {
        // The seed is recomputed from the stored phrase on each call; with one pair present the
        // new pair is derived at index 1.
        val seed = seedPhrase?.let { SeedCalculator().calculateSeed(it, "") }
        if (seed != null) {
            val keyPair = deriveKeyPair(seed, keyPairs.size)
            keyPairs.add(keyPair)
            return WalletCrypto.publicKeyToAddress(keyPair.publicKey)
        }
        // Without a seed phrase no key can be derived, so this returns address 0, or "" when there
        // are no keys at all.
        return getAddress(0)
    }

    fun getAddress(index: Int = currentAddressIndex): String {
        if (keyPairs.isEmpty()) return ""
        val keyPair = keyPairs[index]
        return WalletCrypto.publicKeyToAddress(keyPair.publicKey)
    }

    fun getPublicKey(index: Int = currentAddressIndex): ByteArray {
        // An index outside the list falls back to the first pair instead of throwing, as it also
        // does in getPublicKeyHex, signTransaction and createSignedTransaction.
        val keyPair = if (index in keyPairs.indices) keyPairs[index] else keyPairs.first()
        return keyPair.publicKey
    }

    fun getPublicKeyHex(index: Int = currentAddressIndex): String {
        val keyPair = if (index in keyPairs.indices) keyPairs[index] else keyPairs.first()
        return keyPair.publicKeyHex()
    }

    /** Sign raw payload bytes with wallet key. */
    fun signTransaction(txData: ByteArray, addressIndex: Int = 0): ByteArray {
        val keyPair = if (addressIndex in keyPairs.indices) keyPairs[addressIndex] else keyPairs.first()
        return WalletCrypto.sign(txData, keyPair.privateKey, keyPair.publicKey)
    }

    /** Sign arbitrary data, returned as hex. */
    fun signPayloadHex(data: ByteArray, addressIndex: Int = 0): String =
        signTransaction(data, addressIndex).joinToString("") { "%02x".format(it) }

    fun createSignedTransaction(
        toAddress: String,
        amount: Long,
        addressIndex: Int = 0,
        payload: ByteArray? = null,
        gasFee: Long? = null
    ): Transaction {
        val keyPair = if (addressIndex in keyPairs.indices) keyPairs[addressIndex] else keyPairs.first()
        val fromAddress = WalletCrypto.publicKeyToAddress(keyPair.publicKey)

        // An explicit gasFee wins; otherwise a non-empty payload costs 0 and a plain transfer pays
        // transferGasFee(amount). For example, gasFee null with payload null gives
        // transferGasFee(amount).
        val fee = gasFee ?: if (payload != null && payload.isNotEmpty()) 0L else ProtocolConstants.transferGasFee(amount)
        // The signature starts empty and is filled in only after signing toBytesForSigning(); the
        // copy below changes nothing but the signature.
        val transaction = Transaction(
            fromAddress = fromAddress,
            toAddress = toAddress,
            amount = amount,
            gasFee = fee,
            timestamp = System.currentTimeMillis(),
            signature = "",
            signerPublicKey = keyPair.publicKeyHex(),
            payload = payload,
            inviterAddress = inviterAddress
        )

        val signature = WalletCrypto.sign(transaction.toBytesForSigning(), keyPair.privateKey, keyPair.publicKey)
        // Each byte becomes two lowercase hex digits; Formatter adds 256 to a negative Byte, so -1
        // prints as "ff".
        return transaction.copy(signature = signature.joinToString("") { "%02x".format(it) })
    }

    fun createStakingSubscribe(amount: Long, addressIndex: Int = 0): Transaction {
        // The amount is checked against the contract's subscription bounds before anything is
        // signed, and the error message shows both bounds formatted.
        require(StakingRewardContract.isValidSubscriptionAmount(amount)) {
            "Subscription must be ${SarmadAmount.format(StakingRewardContract.MIN_SUBSCRIPTION)}\u2013${SarmadAmount.format(StakingRewardContract.MAX_SUBSCRIPTION)} SRMD"
        }
        return createSignedTransaction(
            "SRMD1STAKINGREWARD0000000000000000000",
            amount,
            addressIndex,
            ContractPayload.encode("STAKE:SUBSCRIBE"),
            0L
        )
    }

    /**
     * No gasFee is passed here, so the fee comes from the payload rule in createSignedTransaction.
     */
    fun createActivateStaking(addressIndex: Int = 0): Transaction =
        createSignedTransaction(
            "SRMD1STAKINGREWARD0000000000000000000",
            0L,
            addressIndex,
            ContractPayload.encode("STAKE:ACTIVATE")
        )

    fun createClaimStaking(addressIndex: Int = 0): Transaction =
        createSignedTransaction(
            "SRMD1STAKINGREWARD0000000000000000000",
            0L,
            addressIndex,
            ContractPayload.encode("STAKE:CLAIM"),
            0L
        )

    fun createClaimActivity(addressIndex: Int = 0): Transaction =
        createSignedTransaction(
            "SRMD1ACTIVENODES00000000000000000000",
            0L,
            addressIndex,
            ContractPayload.encode("ACTIVE:CLAIM"),
            0L
        )

    /**
     * A caller-supplied payload replaces the default heartbeat payload entirely.
     */
    fun createActiveHeartbeat(addressIndex: Int = 0, payload: ByteArray? = null): Transaction =
        createSignedTransaction(
            "SRMD1ACTIVENODES00000000000000000000",
            0L,
            addressIndex,
            payload ?: ContractPayload.encode("ACTIVE:HEARTBEAT"),
            0L
        )

    /** SARFEES bind proof: address, nonce, signature and public key joined by '|'. */
    fun createSarfeesBindProof(nonce: String = System.currentTimeMillis().toString()): String {
        // The address comes from currentAddressIndex, while the signature uses key index 0 and the
        // public key is that of the first pair. The signed text is "SARFEES-BIND|addr|nonce", and
        // the result has the form "addr|nonce|sig|pubkey".
        val addr = getAddress()
        val message = "SARFEES-BIND|${addr}|$nonce"
        val sig = signPayloadHex(message.toByteArray(Charsets.UTF_8))
        return "$addr|$nonce|$sig|${keyPairs.first().publicKeyHex()}"
    }

    fun createInviteRegister(addressIndex: Int = 0): Transaction =
        createSignedTransaction(
            "SRMD1INVITER0000000000000000000000000",
            0L,
            addressIndex,
            ContractPayload.encode("INVITE:REGISTER"),
            0L
        )

    fun createProducerJoin(addressIndex: Int = 0): Transaction =
        createSignedTransaction(
            "SRMD1PRODUCERBOND0000000000000000000",
            0L,
            addressIndex,
            ContractPayload.encode("PRODUCER:JOIN"),
            0L
        )

    fun createProducerLeave(addressIndex: Int = 0): Transaction =
        createSignedTransaction(
            "SRMD1PRODUCERBOND0000000000000000000",
            0L,
            addressIndex,
            ContractPayload.encode("PRODUCER:LEAVE"),
            0L
        )

    /**
     * Unlike the other producer calls, this one transfers BOND_AMOUNT to the bond address, with
     * the fee fixed at 0.
     */
    fun createProducerBond(addressIndex: Int = 0): Transaction =
        createSignedTransaction(
            "SRMD1PRODUCERBOND0000000000000000000",
            ProducerAdmissionContract.BOND_AMOUNT,
            addressIndex,
            ContractPayload.encode("PRODUCER:BOND"),
            0L
        )

    fun createProducerUnbond(addressIndex: Int = 0): Transaction =
        createSignedTransaction(
            "SRMD1PRODUCERBOND0000000000000000000",
            0L,
            addressIndex,
            ContractPayload.encode("PRODUCER:UNBOND"),
            0L
        )

    fun createProducerClaimBond(addressIndex: Int = 0): Transaction =
        createSignedTransaction(
            "SRMD1PRODUCERBOND0000000000000000000",
            0L,
            addressIndex,
            ContractPayload.encode("PRODUCER:CLAIM_BOND"),
            0L
        )

    fun createClaimReferral(addressIndex: Int = 0): Transaction =
        createSignedTransaction(
            "SRMD1INVITER0000000000000000000000000",
            0L,
            addressIndex,
            ContractPayload.encode("INVITE:CLAIM"),
            0L
        )

    /**
     * Counts derived pairs, so valid indices run from 0 to this value minus 1.
     */
    fun getAddressCount(): Int = keyPairs.size

    /**
     * Two SHA-256 digests of the seed, labelled "sarmad-wallet-<index>" and
     * "sarmad-wallet-<index>-1", are joined into 64 bytes of key material. Changing either label
     * or their order changes every derived address.
     */
    private fun deriveKeyPair(seed: ByteArray, index: Int): WalletCrypto.KeyPair {
        val hasher = MessageDigest.getInstance("SHA-256")
        hasher.update(seed)
        hasher.update("sarmad-wallet-$index".toByteArray())
        val part1 = hasher.digest()
        hasher.reset()
        hasher.update(seed)
        hasher.update("sarmad-wallet-$index-1".toByteArray())
        val part2 = hasher.digest()
        val material = part1 + part2
        return WalletCrypto.generateKeyPairFromSeed(material)
    }

    private fun generateMnemonic(): String {
        val sb = StringBuilder()
        val entropy = ByteArray(32) // 256 bits -> 24 words
        SecureRandom().nextBytes(entropy)
        // The generator hands each piece of the mnemonic to this callback, which appends it to the
        // builder.
        MnemonicGenerator(English.INSTANCE).createMnemonic(entropy) { word ->
            sb.append(word)
        }
        // Normalizing here keeps the returned phrase in the same form createFromSeedPhrase stores.
        return normalizeSeedPhrase(sb.toString())
    }
}
