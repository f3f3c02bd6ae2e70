package com.dalvivex.sdk.platform

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.Window
import com.dalvivex.sdk.platform.module.BaseActivity

/**
 * The one Android activity behind the platform SDK's screens: it builds the screen named by the
 * "model" extra (a [BaseActivity] subclass taking this host and the intent) and hands it the
 * lifecycle, results, back key and touches. Without a screen it can build, it closes.
 */
class SdkActivity : Activity() {

    /** The screen shown, null until built (and when the model could not be built). */
    var page: BaseActivity? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        val model = intent.getStringExtra(EXTRA_MODEL)
        val screen = model?.let { build(it, intent) }
        if (screen == null) {
            Log.e(TAG, "no screen for model $model")
            finish()
            return
        }
        page = screen
        screen.onCreate()
    }

    private fun build(model: String, intent: Intent): BaseActivity? = try {
        val cls = Class.forName(model).asSubclass(BaseActivity::class.java)
        val ctor = cls.getDeclaredConstructor(SdkActivity::class.java, Intent::class.java)
        ctor.isAccessible = true
        ctor.newInstance(this, intent)
    } catch (e: ReflectiveOperationException) {
        Log.e(TAG, "cannot build screen $model", e)
        null
    } catch (e: ClassCastException) {
        Log.e(TAG, "$model is not a screen", e)
        null
    }

    override fun onResume() {
        super.onResume()
        page?.onResume()
    }

    override fun onPause() {
        super.onPause()
        page?.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        page?.onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val screen = page
        if (screen == null) {
            super.onBackPressed()
        } else if (!screen.interceptBackPressed()) {
            screen.onBackPressed(false)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean =
        page?.dispatchTouchEvent(ev) ?: super.dispatchTouchEvent(ev)

    /** The activity's own touch dispatch, for screens that filter touches first. */
    fun superDispatchTouchEvent(ev: MotionEvent): Boolean = super.dispatchTouchEvent(ev)

    override fun finish() {
        super.finish()
        page?.onExitAnim()
    }

    override fun onDestroy() {
        // The activity goes first (a screen event that follows it leaves the UI stack), then the
        // screen, which tells when no SDK screen is left.
        super.onDestroy()
        page?.onDestroy()
    }

    companion object {
        /** Extra naming the screen's class. */
        const val EXTRA_MODEL = "model"
        private const val TAG = "SdkActivity"
    }
}
