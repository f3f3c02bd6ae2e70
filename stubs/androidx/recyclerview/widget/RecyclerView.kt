// Stand-in for androidx recyclerview's RecyclerView (androidx.recyclerview.widget).
package androidx.recyclerview.widget

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * A vertical list of the adapter's items: every item view is created and bound up front, and the
 * whole list is rebuilt when the adapter is set or reports a change. No recycling, no scrolling of
 * its own.
 */
open class RecyclerView(context: Context) : LinearLayout(context) {

    private val decorations = mutableListOf<ItemDecoration>()
    private val onAdapterChanged: () -> Unit = { rebuild() }

    init {
        orientation = VERTICAL
    }

    var layoutManager: LayoutManager? = null

    var adapter: Adapter<*>? = null
        set(value) {
            field?.observers?.remove(onAdapterChanged)
            field = value
            value?.observers?.add(onAdapterChanged)
            rebuild()
        }

    fun addItemDecoration(decoration: ItemDecoration) {
        decorations.add(decoration)
        applyDecorations()
    }

    private fun rebuild() {
        removeAllViews()
        val adapter = adapter ?: return
        for (position in 0 until adapter.getItemCount()) {
            addView(adapter.createAndBind(this, position))
        }
    }

    // A divider decoration becomes this layout's divider, drawn below every item as the real one does.
    private fun applyDecorations() {
        val divider = decorations.filterIsInstance<DividerItemDecoration>().lastOrNull()?.drawable ?: return
        dividerDrawable = divider
        showDividers = SHOW_DIVIDER_MIDDLE or SHOW_DIVIDER_END
    }

    /** Makes and binds the views of a list's items. */
    abstract class Adapter<VH : ViewHolder> {
        internal val observers = mutableListOf<() -> Unit>()

        abstract fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH

        abstract fun onBindViewHolder(holder: VH, position: Int)

        abstract fun getItemCount(): Int

        open fun getItemViewType(position: Int): Int = 0

        fun notifyDataSetChanged() {
            observers.toList().forEach { it() }
        }

        internal fun createAndBind(parent: ViewGroup, position: Int): View {
            val holder = onCreateViewHolder(parent, getItemViewType(position))
            onBindViewHolder(holder, position)
            return holder.itemView
        }
    }

    /** Holds the view of one item. */
    abstract class ViewHolder(@JvmField val itemView: View)

    /** Decides how the items are placed; this list is always vertical. */
    abstract class LayoutManager

    /** Draws something between items. */
    abstract class ItemDecoration
}
