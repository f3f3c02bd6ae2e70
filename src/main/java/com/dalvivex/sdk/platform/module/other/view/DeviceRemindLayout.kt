package com.dalvivex.sdk.platform.module.other.view

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.common.view.DeviceInfoView
import com.dalvivex.sdk.platform.common.view.MainStyleButton
import com.dalvivex.sdk.platform.common.view.SimpleLayout
import com.dalvivex.sdk.platform.common.view.UiColors
import com.dalvivex.sdk.platform.entity.ListDevicesEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The new-device reminder: the devices that signed in to the account lately, with "got it, don't
 * remind" and "bind email" buttons; the close button is the host's to set.
 */
class DeviceRemindLayout(activity: Activity, entity: ListDevicesEntity) :
    SimpleLayout(activity, OSTools.getString("other_device_title"), false, ViewGroup.LayoutParams.WRAP_CONTENT, true, false, entity) {

    /** What the two buttons do. */
    interface Action {
        fun notRemind()

        fun bindEmail()
    }

    private var action: Action? = null

    // Renamed on the JVM: SimpleLayout already has a setCloseOnClickListener that this one calls.
    @set:JvmName("setCloseListener")
    var closeOnClickListener: View.OnClickListener? = null
        set(value) {
            field = value
            setCloseOnClickListener(value)
        }

    fun setAction(action: Action) {
        this.action = action
    }

    override fun getContentView(vararg exts: Any?): View {
        val entity = exts[0] as ListDevicesEntity
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val padding = UiColors.dp(context, 16)
        column.setPadding(padding, 0, padding, padding)
        column.addView(TextView(context).apply {
            text = OSTools.getString("other_device_suggest")
            setTextColor(UiColors.CONTENT)
        })
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        entity.devices.orEmpty().forEach { device ->
            column.addView(DeviceInfoView(context).apply {
                deviceModeView.text = device.deviceModel.orEmpty()
                // created_time is in seconds
                loginTimeView.text = format.format(Date(device.createdTime * 1000))
            })
        }
        column.addView(MainStyleButton(context).apply {
            text = OSTools.getString("other_device_know")
            setOnClickListener { action?.notRemind() }
        })
        column.addView(Button(context).apply {
            text = OSTools.getString("bind_email_oversea")
            setOnClickListener { action?.bindEmail() }
        })
        return column
    }
}
