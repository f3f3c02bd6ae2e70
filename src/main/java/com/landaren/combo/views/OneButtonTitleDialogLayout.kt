/*
 * Built entirely at construction from `DialogParts`: the panel, a title that is hidden when empty,
 * the message, and a full-width primary button.
 */
package com.landaren.combo.views

import android.content.Context
import android.widget.LinearLayout

/**
 * A notice with a title, a message and one button.
 */
class OneButtonTitleDialogLayout(
    context: Context,
    title: CharSequence?,
    content: CharSequence?,
    buttonText: CharSequence?,
    listener: OnClickListener
) : LinearLayout(context) {

    /**
     * Called on each click of the button; the layout itself dismisses nothing.
     */
    interface OnClickListener {
        fun onClick()
    }

    init {
        DialogParts.panel(this)
        addView(DialogParts.title(context, title))
        addView(DialogParts.content(context, content))
        addView(DialogParts.primary(context, buttonText) { listener.onClick() }, DialogParts.fullWidth(context))
    }
}
