package com.landaren.combo.views

import android.content.Context
import android.widget.LinearLayout

/**
 * A question with a title, a message and two buttons: the left one declines (secondary style),
 * the right one goes ahead (primary style).
 */
class TwoButtonCustomDialogLayout(
    context: Context,
    listener: OnClickListener,
    title: CharSequence?,
    content: CharSequence?,
    leftButtonName: CharSequence?,
    rightButtonName: CharSequence?
) : LinearLayout(context) {

    interface OnClickListener {
        fun onLeftButtonClick()
        fun onRightButtonClick()
    }

    init {
        DialogParts.panel(this)
        addView(DialogParts.title(context, title))
        addView(DialogParts.content(context, content))
        addView(
            DialogParts.buttonRow(
                context,
                DialogParts.secondary(context, leftButtonName) { listener.onLeftButtonClick() }.apply {
                    id = R.id.button_oversea_two_bt_cancel
                },
                DialogParts.primary(context, rightButtonName) { listener.onRightButtonClick() }.apply {
                    id = R.id.button_oversea_two_bt_confirm
                }
            )
        )
    }
}
