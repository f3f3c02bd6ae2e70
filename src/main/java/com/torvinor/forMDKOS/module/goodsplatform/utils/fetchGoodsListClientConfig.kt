/*
 * Builds the OkHttp client for the goods-list CDN call, setting 3-second connect, read and write
 * timeouts on the supplied builder.
 */
package com.torvinor.forMDKOS.module.goodsplatform.utils

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal val fetchGoodsListClientConfig: (clientBuilder: OkHttpClient.Builder) -> OkHttpClient =
  { clientBuilder ->
    clientBuilder.apply {
      connectTimeout(3000L, TimeUnit.MILLISECONDS)
      readTimeout(3000L, TimeUnit.MILLISECONDS)
      writeTimeout(3000L, TimeUnit.MILLISECONDS)
    }.build()
  }
