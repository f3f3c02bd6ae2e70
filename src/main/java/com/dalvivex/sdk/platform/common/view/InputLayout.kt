package com.dalvivex.sdk.platform.common.view

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.dalvivex.sdk.platform.constants.Icon
import com.landaRen.support.utils.DrawableUtils

/**
 * A one-line input on the input image with a clear button that shows while there is text.
 * [type] is the kind of input: 0 free text, 5 a date typed with separators (no clear button).
 */
class InputLayout(context: Context, private val type: Int, hint: String?) : LinearLayout(context) {

    val input: EditText = EditText(context)
    private val clear = ImageView(context)

    var text: String
        get() = input.text?.toString() ?: ""
        set(value) = input.setText(value)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = UiColors.dp(context, 10)
        setPadding(padding, 0, padding, 0)
        background = DrawableUtils.createNinePatch(context, Icon.getIconPath("sdk/img/m_input_bg_default.png"))
        input.hint = hint
        input.setSingleLine()
        input.background = null
        input.setTextColor(UiColors.TITLE)
        input.setHintTextColor(UiColors.HINT)
        addView(input, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        val size = UiColors.dp(context, 20)
        addView(clear, LayoutParams(size, size))
        setClearImage(Icon.getIconPath("sdk/img/input_clean_default.png"))
        clear.visibility = View.GONE
        clear.setOnClickListener { input.setText("") }
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                clear.visibility = if (type != 5 && !s.isNullOrEmpty()) View.VISIBLE else View.GONE
            }
        })
    }

    fun setInputType(inputType: Int) {
        input.inputType = inputType
    }

    fun setMaxLength(length: Int) {
        input.filters = arrayOf(InputFilter.LengthFilter(length))
    }

    fun setClearImage(path: String) {
        clear.setImageDrawable(DrawableUtils.createNinePatch(context, path))
    }
}
