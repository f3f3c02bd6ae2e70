/*
 * Supplies the request configuration used by fetchGoodsListFromCDN: four routing headers taken
 * from the SDK config, the config center and the logged-in user, with the builder chain finished
 * by get().
 */
package com.torvinor.forMDKOS.module.goodsplatform.utils

import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.net.okhttp.OkHttpRequestBuilder
import com.dalvivex.sdk.platform.config.SdkConfig
import com.torvinor.module.platform.data.SDKData

internal object CdnRequestHeaders : (OkHttpRequestBuilder) -> OkHttpRequestBuilder {
  override fun invoke(builder: OkHttpRequestBuilder): OkHttpRequestBuilder {
    val sdkConfig = SdkConfig.getInstance()
    // With no user data, the routing account header is sent as an empty string.
    val openId = SDKData.getInstance().userData?.openId ?: ""
    return builder.headers(
      "x-rpc-package_name" to sdkConfig.packageName,
      "X-RPC-Sub_Channel_ID" to SDKInfo.subChannelId().toString(),
      "X-RPC-Routing-Account" to openId,
      "X-RPC-Routing-Biz" to ConfigCenter.currentConfig().gameBiz
    ).get()
  }
}
