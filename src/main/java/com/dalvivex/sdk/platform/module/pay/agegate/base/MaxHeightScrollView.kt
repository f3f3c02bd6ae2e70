package com.dalvivex.sdk.platform.module.pay.agegate.base

import android.content.Context
import android.view.View
import android.widget.ScrollView

/** A scroll view that grows with its content up to [maxHeight] px and scrolls beyond it. */
class MaxHeightScrollView(context: Context, private val maxHeight: Int) : ScrollView(context) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mode = View.MeasureSpec.getMode(heightMeasureSpec)
        val given = View.MeasureSpec.getSize(heightMeasureSpec)
        val cap = if (mode == View.MeasureSpec.UNSPECIFIED) maxHeight else minOf(given, maxHeight)
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(cap, View.MeasureSpec.AT_MOST))
    }
}
