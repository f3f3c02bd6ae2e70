package com.landaren.combo.dialog

import android.content.Context
import com.landaren.combo.views.OneButtonDialogView

/**
 * A notice with one button and a close icon; each listener decides whether to dismiss.
 */
class OneButtonDialog(
    context: Context,
    listener: OneButtonDialogView.OnClickListener,
    titleListener: OneButtonDialogView.OnTitleClickListener,
    title: String,
    titleIcon: String,
    content: CharSequence,
    buttonText: CharSequence
) : LayoutDialog(context) {

    init {
        setLayout(OneButtonDialogView(context, listener, titleListener, title, titleIcon, content, buttonText))
    }
}
