package com.landaren.combo.dialog

import android.content.Context
import com.landaren.combo.views.OneButtonTitleDialogLayout

/**
 * A notice with a title, a message and one button.
 */
class OneButtonTitleDialog(
    context: Context,
    title: CharSequence?,
    content: CharSequence?,
    buttonText: CharSequence?,
    listener: OneButtonTitleDialogLayout.OnClickListener
) : LayoutDialog(context) {

    init {
        setLayout(OneButtonTitleDialogLayout(context, title, content, buttonText, listener))
    }
}
