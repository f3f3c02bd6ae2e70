// Stand-in for androidx recyclerview's DividerItemDecoration (androidx.recyclerview.widget).
package androidx.recyclerview.widget

import android.content.Context
import android.graphics.drawable.Drawable

/** A drawable shown below each item of a vertical list. */
class DividerItemDecoration(context: Context, val orientation: Int) : RecyclerView.ItemDecoration() {
    var drawable: Drawable? = null
        private set

    fun setDrawable(drawable: Drawable) {
        this.drawable = drawable
    }

    companion object {
        const val HORIZONTAL = 0
        const val VERTICAL = 1
    }
}
