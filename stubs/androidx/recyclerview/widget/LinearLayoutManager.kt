// Stand-in for androidx recyclerview's LinearLayoutManager (androidx.recyclerview.widget).
package androidx.recyclerview.widget

import android.content.Context

/** Lays the items out one below the other, which is what the stand-in RecyclerView always does. */
open class LinearLayoutManager(context: Context) : RecyclerView.LayoutManager() {
    companion object {
        const val HORIZONTAL = 0
        const val VERTICAL = 1
    }
}
