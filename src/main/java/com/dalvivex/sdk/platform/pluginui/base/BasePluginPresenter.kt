/*
 * Base presenter for plugin UI screens that subscribes itself to activity lifecycle notifications
 * from LifecycleManager when constructed and unsubscribes in onDestroy. Through update it closes
 * the Common.LoadingToast UI on resume and only logs activity results.
 */
package com.dalvivex.sdk.platform.pluginui.base

import com.landaRen.support.utils.LogUtils
import com.landaren.combo.framework.ActivityStatus
import com.landaren.combo.framework.LifecycleManager
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.dalvivex.sdk.platform.common.mvp.BaseInterfacePresenter
import com.dalvivex.sdk.platform.common.mvp.BaseMvpModel
import java.util.Observable
import java.util.Observer

abstract class BasePluginPresenter<Self : BasePluginPresenter<Self, V>, V : BaseMvpModel>(
    val interfaceId: String,
    private val model: V
) : BaseInterfacePresenter<V>(model), Observer {

    /**
     * Registration happens in the constructor, so every subclass instance receives notifications
     * until onDestroy runs.
     */
    init {
        LifecycleManager.registerActivityObserver(this)
    }

    override fun update(o: Observable?, arg: Any?) {
        // The status is matched by identity, which also guarantees the cast on the next line
        // succeeds.
        if (arg === ActivityStatus.ON_ACTIVITY_RESULT) {
            val data: ActivityStatus.ActivityResultData? = (arg as ActivityStatus).activityResultData
            if (data != null) {
                LogUtils.i("result:" + data.requestCode + data.resultCode + data.data)
            }
        } else if (arg === ActivityStatus.ON_RESUME) {
            ReplaceableUIManager.getInterfaceEvent("Common.LoadingToast").closeUI()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LifecycleManager.unregisterActivityObserver(this)
    }
}
