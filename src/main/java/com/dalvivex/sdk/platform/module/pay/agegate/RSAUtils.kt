/*
 * Encrypts strings with an RSA public key built into the code and returns the result as
 * single-line Base64. The key is chosen by the passport environment of the current configuration.
 * The String overload of encryptByPublicKey decodes the chosen key and encrypts the text's bytes
 * through the byte-array overload. It then encodes the output, and any exception on the way
 * becomes an empty string. decryptByPrivateKey is the byte-level counterpart for a PKCS#8 private
 * key and lets its exceptions propagate. In every method, a set m__m whose isRedirect is true for
 * that method's index takes the call instead.
 */
package com.dalvivex.sdk.platform.module.pay.agegate

import android.os.Build
import android.util.Base64

import com.landaRen.support.utils.LogUtils
import com.landaren.combo.config.ConfigCenter
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector

import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher

object RSAUtils {
    /**
     * Redirect hook with indices 0 for the key getter through 5 for fromBase64; a redirected call
     * returns the cast result of invocationDispatch.
     */
    @JvmField
    var m__m: RuntimeDirector? = null

    const val RSA = "RSA"
    /**
     * PKCS#1 v1.5 padding, shared by encryption and decryption. It limits one doFinal call to a
     * plaintext of the key's modulus size minus 11 bytes, and longer input throws.
     */
    const val TRANSFORMATION = "RSA/None/PKCS1Padding"

    /**
     * Evaluated on every access, so a change of passportEnv in the current config takes effect on
     * the next encryption.
     */
    private val RSA_PUBLIC_KEY: String
        get() {
            val director = m__m
            if (director != null && director.isRedirect(0)) {
                return director.invocationDispatch(0, this, *ArrayHelper.EMPTY) as String
            }

            // unknown environments fall back to PROD
            val env = when (ConfigCenter.currentConfig().passportEnv) {
                3 -> "TorvoVexEnvironment.SANDBOX"
                5 -> "TorvoVexEnvironment.PRE"
                7 -> "TorvoVexEnvironment.TEST"
                12 -> "TorvoVexEnvironment.PTS"
                else -> "TorvoVexEnvironment.PROD"
            }

            // SANDBOX, PRE and PROD have their own branches, while TEST and PTS fall through to
            // the else key.
            return when(env) {
                "TorvoVexEnvironment.SANDBOX" -> "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtWkQ1mst7FxNcqMZ5+41\n" +
                        "HlxOWrqEAjnKXHca51XeV1qpDDU8vm31Wj9tQi4FUopidW6wVnhG4hxxZeCI8iky\n" +
                        "4WNYiJ+Es34cm0TqYLtRlX6AvygQxdP3rqDoTEV6w0hArssPGnh2pz/GEnJuDiRQ\n" +
                        "oVE0FnprjjJ7Hf3/nQVeAM8DpR3K5E/1iCecdzHGVV7xsCpq/OHZN8UBoONoNPSr\n" +
                        "p/kTbSa0Sf4WD1lW0mZ+CIqQCrGaGofTUBTfX7C0UYkGcSgTuEr4XPsL3L6Z5AE6\n" +
                        "ljf/T8fbGgL1mU6SiKzH0WThiIBo/CJjkKurRkfuDyoT5VrR62VH8Xa9CGl6I+tA\n" +
                        "BQIDAQAB"
                "TorvoVexEnvironment.PRE" -> "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4PMS2JVMwBsOIrYWRluY\n" +
                        "wEiFZL7Aphtm9z5Eu/anzJ09nB00uhW+ScrDWFECPwpQto/GlOJYCUwVM/raQpAj\n" +
                        "/xvcjK5tNVzzK94mhk+j9RiQ+aWHaTXmOgurhxSp3YbwlRDvOgcq5yPiTz0+kSeK\n" +
                        "ZJcGeJ95bvJ+hJ/UMP0Zx2qB5PElZmiKvfiNqVUk8A8oxLJdBB5eCpqWV6CUqDKQ\n" +
                        "KSQP4sM0mZvQ1Sr4UcACVcYgYnCbTZMWhJTWkrNXqI8TMomekgny3y+d6NX/cFa6\n" +
                        "6jozFIF4HCX5aW8bp8C8vq2tFvFbleQ/Q3CU56EWWKMrOcpmFtRmC18s9biZBVR/\n" +
                        "8QIDAQAB"
                "TorvoVexEnvironment.PROD" -> "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4PMS2JVMwBsOIrYWRluY\n" +
                        "wEiFZL7Aphtm9z5Eu/anzJ09nB00uhW+ScrDWFECPwpQto/GlOJYCUwVM/raQpAj\n" +
                        "/xvcjK5tNVzzK94mhk+j9RiQ+aWHaTXmOgurhxSp3YbwlRDvOgcq5yPiTz0+kSeK\n" +
                        "ZJcGeJ95bvJ+hJ/UMP0Zx2qB5PElZmiKvfiNqVUk8A8oxLJdBB5eCpqWV6CUqDKQ\n" +
                        "KSQP4sM0mZvQ1Sr4UcACVcYgYnCbTZMWhJTWkrNXqI8TMomekgny3y+d6NX/cFa6\n" +
                        "6jozFIF4HCX5aW8bp8C8vq2tFvFbleQ/Q3CU56EWWKMrOcpmFtRmC18s9biZBVR/\n" +
                        "8QIDAQAB"
                else -> "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA46mYOXyR5oCiIxUoyd5C\n" +
                        "6L/fpaW5CFGCf+eRQ+nPtxYF9MUD1yd2tQOi4N1xHV4JGb53GcSMwZXav1Poycfu\n" +
                        "YKjVI71+C78x6ibwYbJlvcZRuIBsPpCppLNOzKbLA3RkfcAF1pjXjeYpzsNvdg7T\n" +
                        "YO3uaAocf0Kck4+LtmhjiRL0zIfYL7mPl/30mjeYJ2vPGlGSM0kLNPqL7oo9J34L\n" +
                        "uUpi9Oo9vE//i+WD+ZbA4PY0HibJ/QPQmN65D/ZkPYO/iuMjbaLkSbGynJwhFmY+\n" +
                        "fsQyDxdnNmQ//MIcepswGZZ4585u4QPQfjTxEpfr+t5zAJdMAcmWZ+3tDtagHwzp\n" +
                        "1wIDAQAB"
            }
        }

    /**
     * 公钥加密
     *
     * @param data     源数据
     */
    fun encryptByPublicKey(data: String): String {
        val director = m__m
        if (director != null && director.isRedirect(1)) {
            return director.invocationDispatch(1, this, data) as String
        }

        return try {
            // data.toByteArray() uses UTF-8. Any exception, such as input longer than the padding
            // allows or a key that fails to decode, is logged and yields an empty string.
            toBase64String(encryptByPublicKey(data.toByteArray(), fromBase64(RSA_PUBLIC_KEY)))
        } catch (e: Exception) {
            LogUtils.e("Error encryptByPublicKey", e)
            ""
        }
    }

    /**
     * 公钥加密
     *
     * @param data      源数据
     * @param publicKey 公钥
     * @throws Exception
     */
    @Throws(Exception::class)
    fun encryptByPublicKey(data: ByteArray, publicKey: ByteArray): ByteArray {
        val director = m__m
        if (director != null && director.isRedirect(2)) {
            return director.invocationDispatch(2, this, data, publicKey) as ByteArray
        }

        //得到公钥
        val keyFactory: KeyFactory
        // From Android 9 the key factory comes from the default provider. Older versions request
        // the BC provider by name, a lookup that Android 9 restricts for RSA.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            keyFactory = KeyFactory.getInstance(RSA)
        } else {
            keyFactory = KeyFactory.getInstance(RSA, "BC")

        }

        // publicKey must be DER-encoded SubjectPublicKeyInfo bytes, as X509EncodedKeySpec expects;
        // anything else makes generatePublic throw.
        val keySpec = X509EncodedKeySpec(publicKey)
        val keyPublic = keyFactory.generatePublic(keySpec)
        //加密数据
        val cp = Cipher.getInstance(TRANSFORMATION)
        // PKCS#1 v1.5 encryption padding is randomized, so the same input gives a different
        // ciphertext on each call.
        cp.init(Cipher.ENCRYPT_MODE, keyPublic)
        return cp.doFinal(data)
    }

    /**
     * 使用私钥对数据进行解密
     *
     * @param encrypted  待解密的数据
     * @param privateKey 私钥
     * @throws Exception
     */
    @Throws(Exception::class)
    fun decryptByPrivateKey(encrypted: ByteArray, privateKey: ByteArray): ByteArray {
        val director = m__m
        if (director != null && director.isRedirect(3)) {
            return director.invocationDispatch(3, this, encrypted, privateKey) as ByteArray
        }

        // privateKey must be PKCS#8 DER bytes. Unlike encryption, this path uses the default
        // provider on every Android version.
        val pkcs8KeySpec = PKCS8EncodedKeySpec(privateKey)
        val keyFactory = KeyFactory.getInstance(RSA)
        val privateK = keyFactory.generatePrivate(pkcs8KeySpec)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, privateK)
        return cipher.doFinal(encrypted)
    }

    private fun toBase64String(bytes: ByteArray): String {
        val director = m__m
        if (director != null && director.isRedirect(4)) {
            return director.invocationDispatch(4, this, bytes) as String
        }

        // NO_WRAP keeps the output on one line with no trailing newline.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    private fun fromBase64(base64: String): ByteArray {
        val director = m__m
        if (director != null && director.isRedirect(5)) {
            return director.invocationDispatch(5, this, base64) as ByteArray
        }

        // Base64.decode throws IllegalArgumentException on malformed input rather than returning
        // null.
        return Base64.decode(base64, Base64.NO_WRAP)!!
    }
}
