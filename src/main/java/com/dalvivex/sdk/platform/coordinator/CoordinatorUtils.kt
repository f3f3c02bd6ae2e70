package com.dalvivex.sdk.platform.coordinator

import com.landaren.combo.plugin.ui.ComboElement
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import java.lang.ref.WeakReference

/**
 * Shortcuts for the SDK's own screens: an element by its full id, and the pseudo-activity that
 * [com.dalvivex.sdk.platform.SdkActivity] is showing.
 */
object CoordinatorUtils {

    private var currentModel: WeakReference<Any>? = null

    /** The element "<interface id>.<name>" of the screen registered under that interface id. */
    fun getElementById(elementId: String): ComboElement =
        ReplaceableUIManager.getInterfaceEvent(elementId.substringBeforeLast('.'))
            .elementsManager().getElement(elementId)

    /** The pseudo-activity on screen, as its host last set it; null when none is shown. */
    fun getCurrentActivityModel(): Any? = currentModel?.get()

    /** Called by the host when it shows ([model]) or closes (null) a pseudo-activity. */
    fun setCurrentActivityModel(model: Any?) {
        currentModel = model?.let { WeakReference(it) }
    }
}
