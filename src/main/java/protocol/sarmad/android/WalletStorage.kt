/*
 * Keeps onboarding state: a seed phrase, an inviter address and a wallet-created flag. The seed
 * goes into encrypted shared preferences when a context and keystore are available, and otherwise
 * into a plaintext file under dataDir. Every seed read first moves any non-empty plaintext seed
 * into the encrypted store. The created flag locks the pending inviter, and reading onboarding
 * status writes the flag for a seed that lacks it.
 */
package protocol.sarmad.android

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File
import protocol.sarmad.core.AddressUtils

/** Minimal storage for onboarding state — seed, inviter, wallet_created. */
class WalletStorage(
    private val dataDir: File,
    appContext: Context? = null
) {
    /**
     * Uses the caller's context if one is given, else the application singleton; stays null if
     * neither resolves, which disables encrypted storage.
     */
    private val appContext: Context? = appContext?.applicationContext
        ?: runCatching { SarmadApplication.instance.applicationContext }.getOrNull()

    private val seedFile = File(dataDir, "wallet_seed.txt")
    private val inviterFile = File(dataDir, "wallet_inviter.txt")
    private val createdFile = File(dataDir, "wallet_created.flag")

    /**
     * Throws instead of letting a later writeText fail with a less specific I/O error.
     */
    private fun ensureDataDir() {
        if (!dataDir.isDirectory) {
            dataDir.mkdirs()
            if (!dataDir.isDirectory) {
                throw IllegalStateException("Cannot create wallet data directory: ${dataDir.absolutePath}")
            }
        }
    }

    /**
     * Returns null when there is no context, or when keystore setup throws before the encrypted
     * store holds anything, which makes callers fall back to the plaintext seed file. Once it holds
     * entries, the failure is thrown rather than read as a missing seed.
     */
    private fun encryptedPrefs(): SharedPreferences? {
        val ctx = appContext ?: return null
        return try {
            val masterKey = MasterKey.Builder(ctx)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                ctx,
                SECURE_PREFS,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            // Raw preferences under the same file name still show whether encrypted entries exist;
            // if any do, returning null would make the stored seed look absent.
            if (ctx.getSharedPreferences(SECURE_PREFS, Context.MODE_PRIVATE).all.isNotEmpty()) throw e
            null
        }
    }

    private fun migratePlaintextSeedIfNeeded() {
        if (!seedFile.exists()) return
        val legacy = seedFile.readText().trim()
        if (legacy.isEmpty()) {
            // A blank legacy file counts as no seed, so it is removed rather than migrated.
            seedFile.delete()
            return
        }
        // Keep the plaintext file when no encrypted storage is available.
        val prefs = encryptedPrefs() ?: return
        prefs.edit().putString(KEY_SEED, legacy).apply()
        seedFile.delete()
    }

    fun hasSeed(): Boolean = !getSeed().isNullOrEmpty()

    fun getSeed(): String? {
        migratePlaintextSeedIfNeeded()
        // The encrypted value wins; a blank or missing entry falls through to the plaintext file,
        // which still exists only when migration had no encrypted store.
        encryptedPrefs()?.getString(KEY_SEED, null)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        if (!seedFile.exists()) return null
        return seedFile.readText().trim().takeIf { it.isNotEmpty() }
    }

    fun saveSeed(phrase: String) {
        ensureDataDir()
        val trimmed = phrase.trim()
        val prefs = encryptedPrefs()
        if (prefs != null) {
            prefs.edit().putString(KEY_SEED, trimmed).apply()
            // Removes any older plaintext copy so getSeed cannot read a stale seed.
            if (seedFile.exists()) seedFile.delete()
        } else {
            seedFile.writeText(trimmed)
        }
    }

    fun hasCompletedOnboarding(): Boolean {
        if (!hasSeed()) return false
        // Backfills the flag for a seed saved without it, which also freezes the pending inviter
        // from then on.
        if (!isWalletCreated()) setWalletCreated()
        return true
    }

    fun completeOnboarding(seedPhrase: String) {
        saveSeed(seedPhrase)
        setWalletCreated()
    }

    fun getPendingInviter(): String? {
        if (!inviterFile.exists()) return null
        return InviterCapture.sanitize(inviterFile.readText())
    }

    fun setPendingInviter(address: String?) {
        // Once the wallet exists the inviter can no longer change through this path; invalid input
        // is dropped silently.
        if (isWalletCreated()) return
        val clean = InviterCapture.sanitize(address) ?: return
        ensureDataDir()
        inviterFile.writeText(clean)
    }

    fun isWalletCreated(): Boolean = createdFile.exists()

    fun setWalletCreated() {
        ensureDataDir()
        createdFile.writeText("1")
    }

    fun getInviter(): String? = getPendingInviter()
    /**
     * Unlike setPendingInviter, this ignores the created flag and validates with AddressUtils
     * instead of sanitize, so it can overwrite an inviter after onboarding.
     */
    fun setInviter(address: String?) {
        if (address == null || !AddressUtils.isValidSrmdAddress(address)) return
        ensureDataDir()
        inviterFile.writeText(address)
    }

    companion object {
        private const val KEY_SEED = "seed_phrase"
        private const val SECURE_PREFS = "sarmad_wallet_secure"
    }
}
