/*
 * Shows device login records in a RecyclerView, one DeviceInfoView per entry, with the device
 * model and a localized "n minutes/hours/days/months ago" label. The label is worked out from the
 * current clock when a row is bound, so it only changes when that row is bound again.
 */
package com.dalvivex.sdk.platform.common.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.landaRen.support.utils.StringUtils
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.common.view.DeviceInfoView
import com.dalvivex.sdk.platform.entity.DeviceInfoEntity

class DeviceInfoAdapter(val context: Context, val data: List<DeviceInfoEntity>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return DeviceInfoViewHolder(DeviceInfoView(context))
    }

    override fun getItemCount(): Int {
        // A null list counts as empty, so no rows are created and onBindViewHolder is never
        // reached.
        return data?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DeviceInfoViewHolder) {
            // Never null here, because getItemCount returns zero for a null list and so no
            // position is ever bound.
            val item = data!![position]
            holder.view.deviceModeView.text = item.deviceModel

            //设备登录时间为n分钟\小时\天\月前
            val interval = (System.currentTimeMillis() - item.createdTime * 1000) / 1000
            // createdTime is in seconds and the clock is in milliseconds, so interval is whole
            // seconds. Anything under a minute, including a negative age from a future timestamp,
            // is raised to 60 and shows as one minute.
            val showS = if (interval < 60L) 60L else interval
            val secondsPerMinute = 60L
            val secondsPerHour = 3600L
            val secondsPerDay = 86400L
            val secondsPerMonth = 2592000L
            // Each bucket is a range whose upper end is one below the next unit, and integer
            // division rounds down. For example, 7200 s shows 2 hours and 90000 s shows 1 day.
            // Thirty days of 2592000 s or more goes to the month string.
            holder.view.loginTimeView.text = when (showS) {
                in secondsPerMinute..(secondsPerHour - 1) -> {
                    StringUtils.safeFormat(OSTools.getString("other_device_login_minute_number"), showS / secondsPerMinute)
                }
                in secondsPerHour..(secondsPerDay - 1) -> {
                    StringUtils.safeFormat(OSTools.getString("other_device_login_hour_number"), showS / secondsPerHour)
                }
                in secondsPerDay..(secondsPerMonth - 1) -> {
                    StringUtils.safeFormat(OSTools.getString("other_device_login_day_number"), showS / secondsPerDay)
                }
                else -> {
                    StringUtils.safeFormat(OSTools.getString("other_device_login_month_number"), showS / secondsPerMonth)
                }
            }
        }
    }

    class DeviceInfoViewHolder(val view: DeviceInfoView) : RecyclerView.ViewHolder(view)
}
