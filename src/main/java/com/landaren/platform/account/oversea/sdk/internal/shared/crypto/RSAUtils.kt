package com.landaren.platform.account.oversea.sdk.internal.shared.crypto

import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * Encrypts credentials (account, password, parent email) for the passport server with its RSA
 * public key (2048 bit, PKCS#1 v1.5 padding); the result is Base64 without line breaks.
 */
object RSAUtils {
    // Generated for this project; the stand-in passport server holds the private half.
    private const val PUBLIC_KEY =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAye2qsP3BBGNlW9zXVcJf4V+6R6v1oGsPkg5j16nLORv3ACZxoDuqzPUqG5PSRhX1wkk6jOfDe7PEj1+ZztJK530z++eogzg4CcUBxl6AL5iuk5coEpJFuIL5o5/vHDa8+ofnJ48ckkUXYf6ic9FFRrUUMuTBqGmsnbRk2jcK2oiLHdF1fjoGSwhD0aHCyGe/7M7RzcQHszaN7tnHSESAWAe9lhdGvUWT2fbikWETLg8x7Mu7j+tNp/tipxhayA1FlafVBT2hgzm0x/o3iII8d+8Oof2NGLvfscLS+Mnb7d8K3QNg1K6hEmaEj210Xw22DxfbakAMpW26Z3T9VsHZlwIDAQAB"

    private val publicKey: PublicKey by lazy {
        val bytes = Base64.decode(PUBLIC_KEY, Base64.NO_WRAP)
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(bytes))
    }

    @JvmStatic
    fun encryptByPublicKey(text: String): String {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        return Base64.encodeToString(cipher.doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }
}
