package com.dalvivex.sdk.platform.module.pay.google.base

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.landaRen.support.utils.LogUtils

/**
 * Connects a billing client to the store. Actions asked for while the client connects wait and
 * run, in order, once the connection is up; a failed connection drops them.
 */
class GoogleStartConnect {

    private val pending = mutableListOf<(BillingClient) -> Unit>()
    private var connecting = false

    /** Starts connecting [client] if it is not ready, then runs [onConnected] with it. */
    @Synchronized
    fun connect(client: BillingClient, onConnected: ((BillingClient) -> Unit)? = null) {
        if (client.isReady) {
            onConnected?.invoke(client)
            return
        }
        onConnected?.let { pending.add(it) }
        if (connecting) return
        connecting = true
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val actions = synchronized(this@GoogleStartConnect) {
                    connecting = false
                    val copy = pending.toList()
                    pending.clear()
                    copy
                }
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    actions.forEach { it(client) }
                } else {
                    LogUtils.e("billing setup failed: ${billingResult.responseCode} ${billingResult.debugMessage}")
                }
            }

            override fun onBillingServiceDisconnected() {
                synchronized(this@GoogleStartConnect) { connecting = false }
            }
        })
    }
}
