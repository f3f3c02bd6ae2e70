// Stand-in for androidx security-crypto's EncryptedSharedPreferences (androidx.security.crypto).
package androidx.security.crypto

import android.content.Context
import android.content.SharedPreferences

/** Hands out the plain SharedPreferences file of the given name: nothing is encrypted. */
object EncryptedSharedPreferences {

    enum class PrefKeyEncryptionScheme { AES256_SIV }

    enum class PrefValueEncryptionScheme { AES256_GCM }

    @JvmStatic
    fun create(
        context: Context,
        fileName: String,
        masterKey: MasterKey,
        prefKeyEncryptionScheme: PrefKeyEncryptionScheme,
        prefValueEncryptionScheme: PrefValueEncryptionScheme,
    ): SharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
}
