/*
 * Builds a two-button confirmation on the shared two-button layout, so callers implement this
 * dialog's own listener rather than the layout's; a small adapter passes the clicks through.
 */
package com.landaren.combo.dialog

import android.content.Context
import com.landaren.combo.views.TwoButtonCustomDialogLayout

/**
 * A confirmation with a title, a message, a cancel (left) and a confirm (right) button.
 */
class TwoButtonDialog(
    context: Context,
    listener: OnClickListener,
    title: CharSequence?,
    content: CharSequence?,
    leftButtonName: CharSequence?,
    rightButtonName: CharSequence?
) : LayoutDialog(context) {

    interface OnClickListener {
        fun onLeftButtonClick()
        fun onRightButtonClick()
    }

    init {
        setLayout(
            TwoButtonCustomDialogLayout(context, object : TwoButtonCustomDialogLayout.OnClickListener {
                override fun onLeftButtonClick() = listener.onLeftButtonClick()
                override fun onRightButtonClick() = listener.onRightButtonClick()
            }, title, content, leftButtonName, rightButtonName)
        )
    }
}
