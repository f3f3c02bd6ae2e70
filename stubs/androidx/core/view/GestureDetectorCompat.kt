// Stand-in for androidx core's GestureDetectorCompat (androidx.core.view).
package androidx.core.view

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent

/** The platform GestureDetector under the compat name. */
class GestureDetectorCompat(context: Context, listener: GestureDetector.OnGestureListener) {
    private val detector = GestureDetector(context, listener)

    fun onTouchEvent(event: MotionEvent): Boolean = detector.onTouchEvent(event)
}
