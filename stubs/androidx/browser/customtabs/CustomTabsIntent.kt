// Stand-in for androidx browser's CustomTabsIntent (androidx.browser.customtabs).
package androidx.browser.customtabs

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/** A VIEW intent marked as a custom tab request, which browsers that support it open as a tab. */
class CustomTabsIntent private constructor(@JvmField val intent: Intent) {

    fun launchUrl(context: Context, url: Uri) {
        intent.data = url
        context.startActivity(intent)
    }

    /** Builds the intent; no session, toolbar colour or animations. */
    class Builder {
        fun build(): CustomTabsIntent {
            val intent = Intent(Intent.ACTION_VIEW)
            // The session extra (even without a session) is what tells a browser to open a custom tab.
            intent.putExtras(Bundle().apply { putBinder(EXTRA_SESSION, null) })
            return CustomTabsIntent(intent)
        }
    }

    companion object {
        const val EXTRA_SESSION = "android.support.customtabs.extra.SESSION"
    }
}
