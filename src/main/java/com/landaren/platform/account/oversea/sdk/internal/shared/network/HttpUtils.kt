/*
 * Builds Retrofit service instances that all share one OkHttpClient. That client logs full request
 * and response bodies through Timber. create parses the base URL and reuses a Retrofit cached per
 * base URL. When the requested timeout differs from the default, it overwrites the client's
 * connect timeout by reflection. The add methods replace the shared client with an extended copy,
 * so they should be called before the first create for a base URL.
 */
package com.landaren.platform.account.oversea.sdk.internal.shared.network

import com.landaren.platform.account.oversea.sdk.TorvoVexInfo
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

/**
 *@Class: HttpUtils 网络请求
 */
object HttpUtils {
    /**
     * getRetrofit only changes the timeout when a caller asks for another value: 15000 triggers
     * the reflection step, 10000 does not.
     */
    const val DEFAULT_TIME_OUT_MILLIS = 10000
    /**
     * Weak keys mean an entry can be cleared once its key string is no longer strongly referenced;
     * it is then rebuilt on the next request.
     */
    private val mRetrofits: WeakHashMap<String, Retrofit> = WeakHashMap()
    private var okHttpClient: OkHttpClient = OkHttpClient.Builder().apply {
        val loggingInterceptor = HttpLoggingInterceptor {
            Timber.d("http: $it")
        }.apply {
            level = HttpLoggingInterceptor.Level.BODY
        }
        addInterceptor(loggingInterceptor)
        connectTimeout(DEFAULT_TIME_OUT_MILLIS.toLong(), TimeUnit.MILLISECONDS)
    }.build()

    /**
     * 创建retrofit对象
     */
    @JvmStatic
    fun<T> create(
        apiClass: Class<T>,
        baseUrl: String,
        timeOutMillis: Int = TorvoVexInfo.httpTimeoutMillis
    ): T? {
        return getRetrofit(baseUrl, timeOutMillis)?.create(apiClass)
    }

    @JvmStatic
    fun addInterceptor(interceptor: Interceptor) {
        // newBuilder copies the current configuration into a new client. Retrofit objects that are
        // already cached keep the older client and never see this interceptor.
        okHttpClient = okHttpClient.newBuilder()
            .addInterceptor(interceptor)
            .build()
    }

    @JvmStatic
    fun addNetworkInterceptor(interceptor: Interceptor) {
        // This follows the same replacement rule as addInterceptor: only Retrofit objects built
        // afterwards use the new client.
        okHttpClient = okHttpClient.newBuilder()
            .addNetworkInterceptor(interceptor)
            .build()
    }

    private fun getRetrofit(baseUrl: String, timeOutMillis: Int): Retrofit? {
        if (baseUrl.toHttpUrlOrNull() == null) return null // settings not set yet: no service
        var retrofit: Retrofit? = mRetrofits[baseUrl]
        if (retrofit == null) {
            retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClient)
                .build()
            mRetrofits[baseUrl] = retrofit
        }
        // The client is shared, so a non-default timeout also applies to every other service that
        // uses it.
        if (timeOutMillis != DEFAULT_TIME_OUT_MILLIS) {
            setTimeOut(retrofit, timeOutMillis)
        }
        return retrofit
    }

    // Overwrites the connect timeout of the retrofit's OkHttpClient via reflection
    private fun setTimeOut(retrofit: Retrofit?, millis: Int) {
        if (retrofit == null) return
        try {
            // This relies on the private field names callFactory and connectTimeoutMillis. If either is
            // missing, the stack trace is printed and the timeout stays as it was.
            val field = retrofit.javaClass.getDeclaredField("callFactory")
            field.isAccessible = true
            (field[retrofit] as OkHttpClient).also {
                val f = it.javaClass.getDeclaredField("connectTimeoutMillis")
                f.isAccessible = true
                f.setInt(it, millis)
            }
        } catch (e: NoSuchFieldException) {
            // If a field is missing or inaccessible, the error is only printed and the connect
            // timeout stays as it was.
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
    }
}
