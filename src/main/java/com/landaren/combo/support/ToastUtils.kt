package com.landaren.combo.support

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.torvinor.openapi.ComboApplication

/**
 * Short toasts on the app context, from any thread; empty text shows nothing.
 */
object ToastUtils {
    private val main = Handler(Looper.getMainLooper())

    @JvmStatic
    fun show(text: String?) {
        if (text.isNullOrEmpty()) return
        val context = ComboApplication.getContext() ?: return
        main.post { Toast.makeText(context, text, Toast.LENGTH_SHORT).show() }
    }
}
