package com.landaren.combo.dialog

import android.content.Context
import com.landaren.combo.views.TwoButtonCustomDialogLayout

/**
 * A question with a title, a message and two buttons (left declines, right goes ahead).
 */
class TwoButtonCustomDialog(
    context: Context,
    listener: TwoButtonCustomDialogLayout.OnClickListener,
    title: CharSequence?,
    content: CharSequence?,
    leftButtonName: CharSequence?,
    rightButtonName: CharSequence?
) : LayoutDialog(context) {

    init {
        setLayout(TwoButtonCustomDialogLayout(context, listener, title, content, leftButtonName, rightButtonName))
    }
}
