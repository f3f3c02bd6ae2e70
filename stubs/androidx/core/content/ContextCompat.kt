// Stand-in for androidx core's ContextCompat (androidx.core.content).
package androidx.core.content

import android.content.Context

/** Context helpers that older platforms lacked. */
object ContextCompat {
    @JvmStatic
    fun getColor(context: Context, id: Int): Int = context.getColor(id)
}
