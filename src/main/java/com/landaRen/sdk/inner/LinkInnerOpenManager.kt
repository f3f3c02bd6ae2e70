/*
 * Singleton that requests an inner-open configuration, asks it whether an activity id may be
 * opened, and reports app memory as JSON. Each check builds an AccessInfo from the activity id
 * plus the device model and OS release string. Every method, and the proxy getter, first checks
 * m__m: when it is non-null and isRedirect is true for that member's index, invocationDispatch
 * runs instead and its result is cast and returned. The hasRequest flag links init and setEnv, so
 * init sends a request at most once until setEnv clears it.
 */
package com.landaRen.sdk.inner

import android.os.Build
import com.torvinor.framework.utils.ComboLog
import com.landaRen.sdk.inner.api.AccessInfo
import com.landaRen.sdk.inner.impl.proxy.LinkInnerOpenConfigProxy
import com.landaRen.sdk.inner.utils.MemTools
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import org.json.JSONObject

object LinkInnerOpenManager {
    /**
     * When null, every member runs its own body; the members consult it with fixed indexes 0 to 5.
     */
    @JvmField
    var m__m: RuntimeDirector? = null

    /**
     * Set only after request() returns, so if request throws, the flag stays false and the next
     * init call tries again.
     */
    @JvmField
    var hasRequest = false

    /**
     * The proxy is built on first use, so a redirected getter never constructs one.
     */
    private val linkInnerOpenConfigProxyDelegate = lazy { LinkInnerOpenConfigProxy() }
    private val linkInnerOpenConfigProxy: LinkInnerOpenConfigProxy
        get() {
            val rd = m__m
            return if (rd != null && rd.isRedirect(0)) {
                rd.invocationDispatch(
                    0,
                    this,
                    ArrayHelper.EMPTY
                ) as LinkInnerOpenConfigProxy
            } else {
                linkInnerOpenConfigProxyDelegate.value
            }
        }

    fun init() {
        val rd = m__m
        if (rd != null && rd.isRedirect(1)) {

            rd.invocationDispatch(
                1,
                this,
                ArrayHelper.EMPTY
            )

            return
        }

        if (!hasRequest) {
            linkInnerOpenConfigProxy.request()
            hasRequest = true
        }
    }

    fun setEnv() {
        val rd = m__m
        if (rd != null && rd.isRedirect(2)) {

            rd.invocationDispatch(
                2,
                this,
                ArrayHelper.EMPTY
            )

            return
        }

        // Clearing the flag makes the next init call request the configuration again; setEnv sends
        // nothing itself.
        hasRequest = false
    }

    fun access(activityId: String): Boolean {
        val rd = m__m
        if (rd != null && rd.isRedirect(3)) {
            return rd.invocationDispatch(
                3,
                this,
                activityId
            ) as Boolean
        }

        // access and accessOne build the same AccessInfo and log it the same way; they differ only
        // in the proxy method they call, and accessOne also passes the key ab_test.
        val info = AccessInfo(activityId, Build.MODEL, Build.VERSION.RELEASE.toString())
        ComboLog.d("InnerOpen access AccessInfo=$info")
        return linkInnerOpenConfigProxy.access(info)
    }

    fun accessOne(activityId: String): Boolean {
        val rd = m__m
        if (rd != null && rd.isRedirect(4)) {
            return rd.invocationDispatch(
                4,
                this,
                activityId
            ) as Boolean
        }

        val info = AccessInfo(activityId, Build.MODEL, Build.VERSION.RELEASE.toString())
        ComboLog.d("InnerOpen access AccessInfo=$info")
        return linkInnerOpenConfigProxy.accessOne("ab_test", info)
    }

    fun getRuntimeMem(): String {
        val rd = m__m
        if (rd != null && rd.isRedirect(5)) {
            return rd.invocationDispatch(
                5,
                this,
                ArrayHelper.EMPTY
            ) as String
        }

        // Any exception while reading memory or building the JSON returns an empty string instead
        // of propagating; on success the text has the keys mem_size and heap_size, filled from pss
        // and javaHeap.
        return try {
            val appMemoryInfo = MemTools.getAppMemInfo()
            val jsonObject = JSONObject()
            jsonObject.put("mem_size", appMemoryInfo.pss)
            jsonObject.put("heap_size", appMemoryInfo.javaHeap)
            jsonObject.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

}
