package com.landaren.platform.utilities

import android.content.Context
import android.util.Base64
import com.torvinor.openapi.ComboApplication
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256/GCM for values the SDK keeps or hands out (tickets, stored rows). The key is made once
 * per install and kept in the app's own preferences; output is Base64 of IV + ciphertext.
 */
object AESUtils {
    private const val KEY_FILE = "landaren_utilities_keystore"
    private const val KEY_NAME = "aes_key"
    private const val IV_SIZE = 12
    private const val TAG_BITS = 128

    @Volatile
    private var cachedKey: SecretKey? = null

    /** The install's key, created and stored on first use. */
    @JvmStatic
    @Synchronized
    fun key(context: Context? = ComboApplication.getContext()): SecretKey {
        cachedKey?.let { return it }
        requireNotNull(context) { "no application context for the AES key" }
        val prefs = context.getSharedPreferences(KEY_FILE, Context.MODE_PRIVATE)
        val stored = prefs.getString(KEY_NAME, null)
        val key = if (stored != null) {
            SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES")
        } else {
            KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also {
                prefs.edit().putString(KEY_NAME, Base64.encodeToString(it.encoded, Base64.NO_WRAP)).apply()
            }
        }
        cachedKey = key
        return key
    }

    /** Encrypts [plain]; null gives "". */
    @JvmStatic
    fun encrypt(plain: String?): String {
        if (plain == null) return ""
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, iv))
        val out = iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(out, Base64.NO_WRAP)
    }

    /** Decrypts what [encrypt] gave; null, empty or foreign input gives "". */
    @JvmStatic
    fun decrypt(encrypted: String?): String {
        if (encrypted.isNullOrEmpty()) return ""
        return try {
            val data = Base64.decode(encrypted, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, data, 0, IV_SIZE))
            String(cipher.doFinal(data, IV_SIZE, data.size - IV_SIZE), Charsets.UTF_8)
        } catch (e: Exception) {
            android.util.Log.w("AESUtils", "decrypt failed", e)
            ""
        }
    }
}
