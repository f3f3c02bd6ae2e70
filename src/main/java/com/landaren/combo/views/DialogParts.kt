/*
 * Builds the pieces the dialog layouts share. `panel` styles a given vertical LinearLayout,
 * `title` and `content` make centred text views, and `primary` and `secondary` make buttons that
 * call a click lambda. `buttonRow` and `fullWidth` give buttons the same 40dp height, whether in
 * pairs or alone. Every size is written in dp and converted to pixels by `dp()` against the
 * context's display metrics.
 */
package com.landaren.combo.views

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.dalvivex.sdk.platform.common.view.MainStyleButton
import com.dalvivex.sdk.platform.constants.Icon
import com.landaRen.support.utils.DrawableUtils

/**
 * The parts the dialog layouts are built from: the panel, title, message and the two button
 * styles (the button's word is set here, not drawn in its image).
 */
internal object DialogParts {
    private val TITLE = Color.parseColor("#1F2329")
    private val CONTENT = Color.parseColor("#4E5661")
    private val SECONDARY_TEXT = Color.parseColor("#1F2329")

    /**
     * The fraction is truncated. For example, 7dp at density 1.5 is 10.5, which becomes 10px; at
     * density 2.0, 20dp becomes 40px.
     */
    fun dp(context: Context, value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics
    ).toInt()

    fun panel(layout: LinearLayout) {
        val context = layout.context
        layout.orientation = LinearLayout.VERTICAL
        val padding = dp(context, 20)
        layout.setPadding(padding, padding, padding, padding)
        layout.background = DrawableUtils.createNinePatch(context, Icon.getIconPath("sdk/img/m_alert_bg_primary_default.png"))
        // The panel is never narrower than 280dp, even with short text.
        layout.minimumWidth = dp(context, 280)
    }

    fun title(context: Context, text: CharSequence?): TextView = TextView(context).apply {
        this.text = text
        setTextColor(TITLE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        gravity = Gravity.CENTER
        // An empty or null title is GONE, so it takes no space; the message view has no such rule.
        visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun content(context: Context, text: CharSequence?): TextView = TextView(context).apply {
        this.text = text
        setTextColor(CONTENT)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        gravity = Gravity.CENTER
        // The 12dp above and 16dp below separate the message from the title and the buttons.
        setPadding(0, dp(context, 12), 0, dp(context, 16))
    }

    fun primary(context: Context, text: CharSequence?, onClick: () -> Unit): Button =
        MainStyleButton(context).apply {
            this.text = text
            setOnClickListener { onClick() }
        }

    fun secondary(context: Context, text: CharSequence?, onClick: () -> Unit): Button =
        Button(context).apply {
            this.text = text
            // Keeps the label exactly as given, instead of the default all-caps.
            isAllCaps = false
            // Removes the button's default press animation, so only the background images change
            // on touch.
            stateListAnimator = null
            setTextColor(SECONDARY_TEXT)
            background = DrawableUtils.newSelector(
                DrawableUtils.createNinePatch(context, Icon.getIconPath("sdk/img/m_btn_secondary_default.png")),
                DrawableUtils.createNinePatch(context, Icon.getIconPath("sdk/img/m_btn_secondary_pressed.png"))
            )
            setOnClickListener { onClick() }
        }

    /** Two buttons side by side, left the secondary one. */
    fun buttonRow(context: Context, left: Button, right: Button): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            val height = dp(context, 40)
            // Zero width with weight 1 gives each button half of the row, and the two 6dp margins
            // leave a 12dp gap between them.
            addView(left, LinearLayout.LayoutParams(0, height, 1f).apply { rightMargin = dp(context, 6) })
            addView(right, LinearLayout.LayoutParams(0, height, 1f).apply { leftMargin = dp(context, 6) })
        }

    fun fullWidth(context: Context) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 40)
    )
}
