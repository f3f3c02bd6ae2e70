package com.landaren.combo.views

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.landaRen.support.utils.DrawableUtils

/**
 * A notice with one button: an optional title with a close icon in its corner ([titleIcon], an
 * asset path), the message and the button.
 */
class OneButtonDialogView(
    context: Context,
    listener: OnClickListener,
    titleListener: OnTitleClickListener,
    title: String?,
    titleIcon: String?,
    content: CharSequence?,
    buttonText: CharSequence?
) : LinearLayout(context) {

    /** The button was clicked. */
    fun interface OnClickListener {
        fun onClick()
    }

    /** The close icon of the title bar was clicked ([which] is 0). */
    fun interface OnTitleClickListener {
        fun onClick(view: View?, which: Int)
    }

    init {
        DialogParts.panel(this)
        val bar = RelativeLayout(context)
        bar.addView(
            DialogParts.title(context, title),
            RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        )
        if (!titleIcon.isNullOrEmpty()) {
            val size = DialogParts.dp(context, 24)
            val close = ImageView(context).apply {
                setImageDrawable(DrawableUtils.createNinePatch(context, titleIcon))
                setOnClickListener { titleListener.onClick(it, 0) }
            }
            bar.addView(close, RelativeLayout.LayoutParams(size, size).apply {
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            })
        }
        addView(bar)
        addView(DialogParts.content(context, content))
        addView(DialogParts.primary(context, buttonText) { listener.onClick() }, DialogParts.fullWidth(context))
    }
}
