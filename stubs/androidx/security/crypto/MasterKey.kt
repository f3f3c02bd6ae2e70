// Stand-in for androidx security-crypto's MasterKey (androidx.security.crypto).
package androidx.security.crypto

import android.content.Context

/** Names the key scheme; no key is made, since the stand-in preferences are not encrypted. */
class MasterKey private constructor(val keyScheme: KeyScheme) {

    enum class KeyScheme { AES256_GCM }

    class Builder(context: Context) {
        private var keyScheme = KeyScheme.AES256_GCM

        fun setKeyScheme(keyScheme: KeyScheme): Builder = apply { this.keyScheme = keyScheme }

        fun build(): MasterKey = MasterKey(keyScheme)
    }
}
