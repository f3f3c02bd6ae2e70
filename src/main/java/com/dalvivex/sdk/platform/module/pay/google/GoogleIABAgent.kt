/*
 * Keeps a single, lazily created Play Billing client and routes every billing operation through
 * it. Each public method passes its work to serviceCheck, which builds a new client when none
 * exists or the current one is CLOSED, then asks GoogleStartConnect to connect and runs the
 * operation with the client inside that connect callback. launchBillingFlow is registered as the
 * client's purchase listener, so purchase results arrive there no matter which caller started the
 * flow. destroy ends a ready connection, and the next operation then rebuilds the client.
 */
package com.dalvivex.sdk.platform.module.pay.google

import android.app.Activity

import com.android.billingclient.api.BillingClient
import com.torvinor.openapi.ComboApplication
import com.landaRen.support.utils.LogUtils
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.module.pay.google.base.GoogleAcknowledge
import com.dalvivex.sdk.platform.module.pay.google.base.GoogleLaunchBillingFlow
import com.dalvivex.sdk.platform.module.pay.google.base.GoogleQueryProductDetail
import com.dalvivex.sdk.platform.module.pay.google.base.GoogleQueryPurchase
import com.dalvivex.sdk.platform.module.pay.google.base.GoogleQueryPurchaseHistory
import com.dalvivex.sdk.platform.module.pay.google.base.GoogleShowInAppMessage
import com.dalvivex.sdk.platform.module.pay.google.base.GoogleStartConnect
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat

/**
 * The constructor is private, so the only instance is the one created by GoogleIABAgentHolder.
 */
class GoogleIABAgent private constructor() {

    /**
     * Stays null until the first serviceCheck, and is replaced by init whenever billingClientCheck
     * finds it CLOSED.
     */
    private var billingClient: BillingClient? = null
    /**
     * This object serves both as the purchases listener passed to the builder and as the helper
     * that starts purchase flows, so a rebuilt client reports to the same object.
     */
    val launchBillingFlow = GoogleLaunchBillingFlow()
    private val googleServiceConnect = GoogleStartConnect()

    companion object {
        @kotlin.jvm.JvmField
        var m__m: RuntimeDirector? = null
        // Read from the holder's getter once, when the companion is initialised, so a redirect set
        // on the holder later does not change INSTANCE.
        val INSTANCE: GoogleIABAgent = GoogleIABAgentHolder.holder
    }

    private fun init(): Boolean {
        m__m?.let {
            if (it.isRedirect(1)) return it.invocationDispatch(1, this, *ArrayHelper.EMPTY) as Boolean
        }
        LogUtils.d("billingClient ON_CREATE")
        billingClient = BillingClient.newBuilder(ComboApplication.getContext())
            .setListener(launchBillingFlow)
            .enablePendingPurchases()
            .build()
        // Starts connecting straight away with no callback. serviceCheck then calls connect again
        // with its own callback.
        googleServiceConnect.connect(billingClient!!)
        return true
    }

    fun launchGoogleIAB(activity: Activity, productDetailCompat: ProductDetailCompat) {
        m__m?.let {
            if (it.isRedirect(2)) {
                it.invocationDispatch(2, this, activity, productDetailCompat)
                return
            }
        }
        serviceCheck {
            launchBillingFlow.launchGoogleIAB(activity, it, productDetailCompat)
        }
    }

    fun queryPurchasesOffline(googleQueryPurchase: GoogleQueryPurchase) {
        m__m?.let {
            if (it.isRedirect(3)) {
                it.invocationDispatch(3, this, googleQueryPurchase)
                return
            }
        }
        serviceCheck { googleQueryPurchase.queryPurchases(it) }
    }

    fun queryPurchasesOnline(googleQueryPurchaseHistory: GoogleQueryPurchaseHistory) {
        m__m?.let {
            if (it.isRedirect(4)) {
                it.invocationDispatch(4, this, googleQueryPurchaseHistory)
                return
            }
        }
        serviceCheck { googleQueryPurchaseHistory.queryPurchaseHistory(it) }
    }

    fun queryProductDetails(detail: GoogleQueryProductDetail) {
        m__m?.let {
            if (it.isRedirect(5)) {
                it.invocationDispatch(5, this, detail)
                return
            }
        }
        serviceCheck { detail.queryProductDetails(it) }
    }

    fun ackConsume(googleAcknowledge: GoogleAcknowledge) {
        m__m?.let {
            if (it.isRedirect(6)) {
                it.invocationDispatch(6, this, googleAcknowledge)
                return
            }
        }
        serviceCheck { googleAcknowledge.ackConsume(it) }
    }

    fun showInAppMessages(activity: Activity, inAppMessages: GoogleShowInAppMessage) {
        m__m?.let {
            if (it.isRedirect(7)) {
                it.invocationDispatch(7, this, activity, inAppMessages)
                return
            }
        }
        serviceCheck { inAppMessages.showInAppMessages(activity, it) }
    }

    fun destroy() {
        m__m?.let {
            if (it.isRedirect(8)) {
                it.invocationDispatch(8, this, *ArrayHelper.EMPTY)
                return
            }
        }
        // Only a ready client is closed. Ending the connection leaves the client CLOSED, which
        // billingClientCheck treats as a signal to build a fresh one.
        billingClient?.takeIf { it.isReady }?.endConnection()
    }

    /**
     * Each caller's work runs only through the connect callback, so the operation gets a client
     * that GoogleStartConnect has handled. If billingClientCheck is false, the callback is dropped
     * with no error.
     */
    private fun serviceCheck(connectedCallback: (BillingClient) -> Unit) {
        m__m?.let {
            if (it.isRedirect(9)) {
                it.invocationDispatch(9, this, connectedCallback)
                return
            }
        }
        if (billingClientCheck()) {
            billingClient?.let { client ->
                googleServiceConnect.connect(client) { connectedCallback(it) }
            }
        }
    }

    private fun billingClientCheck(): Boolean {
        m__m?.let {
            if (it.isRedirect(10)) return it.invocationDispatch(10, this, *ArrayHelper.EMPTY) as Boolean
        }
        // A client that is disconnected or still connecting is kept and reused, and only a missing
        // or CLOSED client is rebuilt. Both branches yield true, since init returns true after
        // building.
        return if (billingClient == null || BillingClient.ConnectionState.CLOSED == billingClient!!.connectionState) {
            init()
        } else {
            true
        }
    }

    object GoogleIABAgentHolder {
        @kotlin.jvm.JvmField
        var m__m: RuntimeDirector? = null
        /**
         * Created when GoogleIABAgentHolder is first accessed. The getter returns this single
         * instance unless m__m redirects index 0.
         */
        val holder: GoogleIABAgent = GoogleIABAgent()
            get() {
                m__m?.let {
                    if (it.isRedirect(0)) return it.invocationDispatch(0, this, *ArrayHelper.EMPTY) as GoogleIABAgent
                }
                return field
            }
    }
}
