/*
 * Clickable link span that draws its text in the interactive text colour with no underline and
 * runs its callback, dropping clicks that come too soon after the previous one.
 */
package com.landaren.combo.ad.consent.nativeui

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.torvinor.support.base.UIConfigCenter

class HyperlinkSpan(private val onClick: () -> Unit) : ClickableSpan() {
    override fun onClick(widget: View) {
        // Ignore clicks that come within 500 ms of the previous one
        val currentTimeMillis = System.currentTimeMillis()
        val interval = currentTimeMillis - UIHelper.lastClickTime
        // The time is stored even for ignored clicks, so a steady run of taps each under 500 ms
        // apart keeps being ignored.
        UIHelper.lastClickTime = currentTimeMillis
        if (interval !in 0L..500L) {
            onClick.invoke()
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = UIConfigCenter.Colors.TEXT_INTERACT
        ds.isUnderlineText = false
    }
}
