// Stand-in for the ad-measurement module (the outside analytics service and its app-instance id).
package com.landaren.stub.ad

import android.content.Context
import com.landaren.combo.interf.IAdReportInternal
import com.torvinor.openapi.ComboApplication
import java.util.UUID

/**
 * The ad-measurement module as the SDK sees it: the analytics app-instance id is made once per
 * install (kept in the app's preferences; none without a context), and the device blacklist
 * config that the init config gives is kept.
 */
object AdReport : IAdReportInternal {

    @Volatile
    var blacklistSwitch: Boolean? = null

    @Volatile
    var blacklistVersion: String? = null

    @Synchronized
    override fun getFirebaseAppInstanceId(timeoutSeconds: Long): String? {
        val prefs = ComboApplication.getContext()?.getSharedPreferences("ad_report_stand_in", Context.MODE_PRIVATE) ?: return null
        return prefs.getString("instance_id", null)
            ?: UUID.randomUUID().toString().replace("-", "").also { prefs.edit().putString("instance_id", it).apply() }
    }

    override fun refreshBlacklistConfig(switch: Boolean?, version: String?) {
        blacklistSwitch = switch
        blacklistVersion = version
    }

    /** The service keeps no signed-in user here. */
    override fun onLogout() {}
}
