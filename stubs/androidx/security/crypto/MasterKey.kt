// Stand-in for androidx.security:security-crypto (not served here): only the members this project calls.
package androidx.security.crypto

import android.content.Context
import android.util.Base64
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * A 256-bit AES key named by an alias. The real library keeps it in the Android Keystore, which is not
 * here: this one is generated once per alias with the JDK and kept in an app-private SharedPreferences file.
 */
class MasterKey private constructor(internal val key: SecretKey) {

    enum class KeyScheme { AES256_GCM }

    class Builder @JvmOverloads constructor(
        context: Context,
        private val keyAlias: String = DEFAULT_MASTER_KEY_ALIAS,
    ) {
        private val context: Context = context.applicationContext ?: context
        private var keyScheme: KeyScheme? = null

        fun setKeyScheme(keyScheme: KeyScheme): Builder {
            this.keyScheme = keyScheme
            return this
        }

        fun build(): MasterKey {
            requireNotNull(keyScheme) { "build() called before setKeyScheme" }
            synchronized(LOCK) {
                val store = context.getSharedPreferences(KEY_STORE_FILE, Context.MODE_PRIVATE)
                val stored = store.getString(keyAlias, null)
                if (stored != null) {
                    return MasterKey(SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES"))
                }
                val generator = KeyGenerator.getInstance("AES")
                generator.init(256)
                val key = generator.generateKey()
                store.edit().putString(keyAlias, Base64.encodeToString(key.encoded, Base64.NO_WRAP)).commit()
                return MasterKey(key)
            }
        }
    }

    companion object {
        const val DEFAULT_MASTER_KEY_ALIAS = "_androidx_security_master_key_"
        private const val KEY_STORE_FILE = "androidx_security_crypto_master_keys"
        private val LOCK = Any()
    }
}
