// Stand-in for the attribution module (the outside ad-attribution service that the SDK reports to).
package com.landaren.stub.ad

import android.os.Handler
import android.os.Looper
import com.landaren.combo.interf.IAttributionInternal
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The attribution module as the SDK sees it: it has started once joined, so an init listener is
 * called on the main thread as soon as it is set. It keeps the provider values it is given and
 * each report (order, pay, logout), in order.
 */
object Attribution : IAttributionInternal {

    val providerValues = ConcurrentHashMap<String, String>()

    /** The reports, each its kind ("order", "pay", "logout") with its values. */
    val reports = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()

    override fun setOnAttributionInit(listener: () -> Unit) {
        Handler(Looper.getMainLooper()).post(listener)
    }

    override fun updateProviderValue(key: String, value: String) {
        providerValues[key] = value
    }

    override fun reportOrder(order: Map<String, Any?>) {
        reports += "order" to order
    }

    override fun reportPay(pay: Map<String, Any?>) {
        reports += "pay" to pay
    }

    override fun onLogout() {
        reports += "logout" to emptyMap()
    }
}
