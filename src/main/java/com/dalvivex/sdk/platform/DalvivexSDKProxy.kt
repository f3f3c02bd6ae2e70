package com.dalvivex.sdk.platform

import android.content.Intent
import com.dalvivex.sdk.platform.module.BaseActivity
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.module.pay.action.AbstractPayClient
import com.dalvivex.sdk.platform.module.pay.action.IGetProductInfoStrategy
import com.dalvivex.sdk.platform.module.pay.action.IGetProductListStrategy
import com.dalvivex.sdk.platform.router.MDKOSRouter

/**
 * The pay module's way into the platform SDK: a purchase runs its client's flow in a hosted,
 * see-through screen (which the flow closes when it ends); product price requests run their
 * strategy.
 */
class DalvivexSDKProxy private constructor() {

    /** Starts [client]'s purchase; one purchase at a time, a newer one replaces a waiting one. */
    fun pay(client: AbstractPayClient) {
        pendingClient = client
        MDKOSRouter.openScreen(PayScreen::class.java.name, null) {}
    }

    fun setProducts(strategy: IGetProductInfoStrategy?) {
        strategy?.execute()
    }

    fun getProductList(strategy: IGetProductListStrategy?) {
        strategy?.execute()
    }

    /** Hosts one purchase flow; the flow finishes the host when it reports its result. */
    internal class PayScreen(sdkActivity: SdkActivity, intent: Intent) : BaseActivity(sdkActivity, intent) {
        override fun onCreate() {
            val client = pendingClient
            pendingClient = null
            if (client == null) {
                mSdkActivity.finish()
                return
            }
            client.startPayFlow(mSdkActivity, PayModel())
        }

        /** Back does not cancel a purchase under way: the store's own screen answers it. */
        override fun interceptBackPressed(): Boolean = true
    }

    companion object {
        @Volatile
        private var pendingClient: AbstractPayClient? = null

        private val instance = DalvivexSDKProxy()

        @JvmStatic
        fun getInstance(): DalvivexSDKProxy = instance
    }
}
