// Stand-in for androidx.security:security-crypto (not served here): only the members this project calls.
package androidx.security.crypto

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * SharedPreferences whose entries are stored encrypted in the plain file [fileName]: each value with
 * AES-256-GCM (fresh IV, the stored name as associated data), each name as a keyed HMAC-SHA256 (deterministic,
 * like the real AES-SIV names, so a name always finds its entry). Both keys are derived from the [MasterKey].
 * Only string entries are offered, the only kind this project stores.
 */
class EncryptedSharedPreferences private constructor(
    private val fileName: String,
    private val prefs: SharedPreferences,
    masterKey: MasterKey,
) : SharedPreferences {

    enum class PrefKeyEncryptionScheme { AES256_SIV }

    enum class PrefValueEncryptionScheme { AES256_GCM }

    private val nameKey = SecretKeySpec(derive(masterKey, "name"), "HmacSHA256")
    private val valueKey = SecretKeySpec(derive(masterKey, "value"), "AES")

    private fun derive(masterKey: MasterKey, purpose: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(masterKey.key.encoded, "HmacSHA256"))
        return mac.doFinal("$fileName/$purpose".toByteArray(Charsets.UTF_8))
    }

    private fun encryptName(name: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(nameKey)
        return Base64.encodeToString(mac.doFinal(name.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    private fun encryptValue(storedName: String, value: String): String {
        val iv = ByteArray(IV_LENGTH).also { RANDOM.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, valueKey, GCMParameterSpec(TAG_BITS, iv))
        cipher.updateAAD(storedName.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    private fun decryptValue(storedName: String, stored: String): String {
        try {
            val data = Base64.decode(stored, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, valueKey, GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH))
            cipher.updateAAD(storedName.toByteArray(Charsets.UTF_8))
            return String(cipher.doFinal(data, IV_LENGTH, data.size - IV_LENGTH), Charsets.UTF_8)
        } catch (e: GeneralSecurityException) {
            throw SecurityException("Could not decrypt value. " + e.message, e)
        } catch (e: IllegalArgumentException) {
            throw SecurityException("Could not decrypt value. " + e.message, e)
        }
    }

    override fun getString(key: String?, defValue: String?): String? {
        val storedName = encryptName(key.orEmpty())
        val stored = prefs.getString(storedName, null) ?: return defValue
        return decryptValue(storedName, stored)
    }

    override fun contains(key: String?): Boolean = prefs.contains(encryptName(key.orEmpty()))

    override fun edit(): SharedPreferences.Editor = Editor(prefs.edit())

    private inner class Editor(private val editor: SharedPreferences.Editor) : SharedPreferences.Editor {
        override fun putString(key: String?, value: String?): SharedPreferences.Editor {
            val storedName = encryptName(key.orEmpty())
            if (value == null) editor.remove(storedName) else editor.putString(storedName, encryptValue(storedName, value))
            return this
        }

        override fun remove(key: String?): SharedPreferences.Editor {
            editor.remove(encryptName(key.orEmpty()))
            return this
        }

        override fun clear(): SharedPreferences.Editor {
            editor.clear()
            return this
        }

        override fun commit(): Boolean = editor.commit()

        override fun apply() = editor.apply()

        override fun putStringSet(key: String?, values: MutableSet<String>?): SharedPreferences.Editor = unsupported()
        override fun putInt(key: String?, value: Int): SharedPreferences.Editor = unsupported()
        override fun putLong(key: String?, value: Long): SharedPreferences.Editor = unsupported()
        override fun putFloat(key: String?, value: Float): SharedPreferences.Editor = unsupported()
        override fun putBoolean(key: String?, value: Boolean): SharedPreferences.Editor = unsupported()
    }

    /**
     * getAll throws here; the real class returns every entry with its name and value decrypted.
     */
    override fun getAll(): MutableMap<String, *> = unsupported()
    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? = unsupported()
    override fun getInt(key: String?, defValue: Int): Int = unsupported()
    override fun getLong(key: String?, defValue: Long): Long = unsupported()
    override fun getFloat(key: String?, defValue: Float): Float = unsupported()
    override fun getBoolean(key: String?, defValue: Boolean): Boolean = unsupported()
    /**
     * Listeners are refused here; the real class registers them and calls them with the plain
     * names after each edit is saved.
     */
    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) = unsupported()
    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) = unsupported()

    companion object {
        private const val IV_LENGTH = 12
        private const val TAG_BITS = 128
        private val RANDOM = SecureRandom()

        private fun unsupported(): Nothing = throw UnsupportedOperationException("Only string entries are offered by this stand-in")

        // Both scheme arguments are ignored here, since each enum has a single value. The real
        // create uses them to pick its key templates and keeps its keysets in the same file.
        @JvmStatic
        fun create(
            context: Context,
            fileName: String,
            masterKey: MasterKey,
            prefKeyEncryptionScheme: PrefKeyEncryptionScheme,
            prefValueEncryptionScheme: PrefValueEncryptionScheme,
        ): SharedPreferences =
            EncryptedSharedPreferences(fileName, context.getSharedPreferences(fileName, Context.MODE_PRIVATE), masterKey)
    }
}
