package com.dalvivex.sdk.platform.module.other

import com.dalvivex.sdk.platform.common.http.NoContextSubscriber
import com.dalvivex.sdk.platform.common.mvp.BaseMvpPresenter
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.ListDevicesEntity
import com.dalvivex.sdk.platform.pluginui.deviceremind.DeviceRemindPluginModel

/** Presenter of [DeviceRemindActivity]: tells the server the listed devices were seen. */
class DeviceRemindPresenter(activity: DeviceRemindActivity) :
    BaseMvpPresenter<DeviceRemindActivity, DeviceRemindPluginModel>(activity, DeviceRemindPluginModel()) {

    /** Acknowledges every device up to the entity's newest, so they are not reported again. */
    fun ackNewerDevices(entity: ListDevicesEntity) {
        val account = SdkConfig.getInstance().currentAccountEntity
        compositeSubscription.add(
            mModel.ackNewerDevices(entity.latestId, account?.token, account?.uid)
                .subscribe(object : NoContextSubscriber<Any>() {
                    // The ack answers nothing worth showing; a failure is only logged, and the list comes again next login.
                    override fun call(t: Any) {}
                })
        )
    }
}
