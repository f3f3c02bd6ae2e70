/*
 * Sends the acknowledgement for newer devices by putting the latest id, game token and account id
 * into a map, completing it with HttpCompleteUtils.completeNotSign, and calling AccountService
 * with the current SDK language.
 */
package com.dalvivex.sdk.platform.pluginui.deviceremind

import com.dalvivex.sdk.platform.common.http.AccountService
import com.dalvivex.sdk.platform.common.http.ApiContract
import com.dalvivex.sdk.platform.common.utils.HttpCompleteUtils
import com.dalvivex.sdk.platform.config.SdkConfig
import rx.Observable

class DeviceRemindPluginModel : ApiContract.DeviceRemind {

    override fun ackNewerDevices(
        latest_id: Long,
        game_token: String?,
        account_id: String?
    ): Observable<Any> {
        val map = HashMap<String, Any?>()
        map["latest_id"] = latest_id
        // The token and account id may be null, and they are still put into the map under their
        // keys.
        map["game_token"] = game_token
        map["account_id"] = account_id
        return AccountService.ackNewerDevices(
            SdkConfig.getInstance().lang,
            HttpCompleteUtils.completeNotSign(map)
        )
    }
}
