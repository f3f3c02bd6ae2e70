/*
 * Each public track or trace method turns its arguments into a flow name, a type, a step and an
 * optional extra map, and passes them to record. Record builds the JSON through event and hands
 * its string to ComboTraceProxy. Flows that have no type of their own pass 0. Nothing is stored
 * between calls. SdkConfig is read on every event, so the account fields show whoever is signed in
 * when the call is made.
 */
package com.dalvivex.sdk.platform.trace

import com.dalvivex.sdk.platform.config.SdkConfig
import com.landaren.combo.tracer.ComboTraceProxy
import org.json.JSONObject

/**
 * Funnel tracking of the platform SDK's flows (login, account list, age gate, bind, pay...). Each
 * call records one event: the flow, its type and step, the signed-in account, and any extra
 * fields, handed to the combo trace reporter as JSON.
 */
object MDKOSTracker {

    /**
     * With JvmOverloads, Java callers also get a two-argument form that sends no extra fields.
     */
    @JvmStatic
    @JvmOverloads
    fun trackLogin(type: Int, step: Int, extra: Map<String, Any?>? = null) = record("login", type, step, extra)

    /**
     * The auto-login event type is sent as the extra field "event_type"; the type argument fills
     * the fixed "type".
     */
    @JvmStatic
    fun trackAutoLogin(type: Int, eventType: Int, step: Int) =
        record("auto_login", type, step, mapOf("event_type" to eventType))

    /**
     * A null uid gives a null extra map, so the event then has no "uid" key at all.
     */
    @JvmStatic
    @JvmOverloads
    fun trackAccountList(step: Int, uid: String? = null) =
        record("account_list", 0, step, uid?.let { mapOf("uid" to it) })

    @JvmStatic
    fun trackRegister(type: Int, step: Int, source: String?) =
        record("register", type, step, mapOf("source" to source))

    @JvmStatic
    fun trackLogout(step: Int) = record("logout", 0, step, null)

    @JvmStatic
    fun trackActive(step: Int) = record("account_reactivate", 0, step, null)

    @JvmStatic
    fun trackAccountBan(step: Int) = record("account_ban", 0, step, null)

    @JvmStatic
    fun trackProtectiveBan(step: Int) = record("protective_ban", 0, step, null)

    @JvmStatic
    fun trackUserCenter(step: Int) = record("user_center", 0, step, null)

    @JvmStatic
    fun trackBind(type: Int, step: Int) = record("bind", type, step, null)

    @JvmStatic
    fun trackForeignDevice(type: Int, step: Int) = record("foreign_device", type, step, null)

    @JvmStatic
    @JvmOverloads
    fun traceAgeGate(type: Int, step: Int, ticketId: String? = null) =
        record("age_gate", type, step, ticketId?.let { mapOf("ticket_id" to it) })

    @JvmStatic
    fun traceAgeGateBan(type: Int, step: Int) = record("age_gate_ban", type, step, null)

    /**
     * Here "ticket_id" is always put, and a null ticket is sent as JSON null; traceAgeGate instead
     * leaves the key out when the ticket is null.
     */
    @JvmStatic
    fun traceParentConsent(type: Int, step: Int, ticketId: String?) =
        record("parent_consent", type, step, mapOf("ticket_id" to ticketId))

    @JvmStatic
    fun tracePaymentRestrict(type: Int, step: Int, ticketId: String?) =
        record("payment_restrict", type, step, mapOf("ticket_id" to ticketId))

    @JvmStatic
    @JvmOverloads
    fun trackPay(type: Int, step: Int, extra: Map<String, Any?>? = null) = record("pay", type, step, extra)

    @JvmStatic
    @JvmOverloads
    fun trackGoodsPlat(step: Int, extra: Map<String, Any?>? = null) = record("goods_plat", 0, step, extra)

    @JvmStatic
    fun trackFirebase(step: Int, extra: Map<String, Any?>?) = record("instance_id", 0, step, extra)

    /** The event as sent; fields of [extra] come last and may not replace the fixed ones. */
    internal fun event(flow: String, type: Int, step: Int, extra: Map<String, Any?>?): JSONObject {
        val config = SdkConfig.getInstance()
        val json = JSONObject()
        // Null values become JSONObject.NULL because putting a plain null would remove the key, so
        // mapOf("uid" to null) still sends "uid": null.
        extra?.forEach { (k, v) -> json.put(k, v ?: JSONObject.NULL) }
        // The fixed keys are put after the extras and overwrite any extra with the same name:
        // trackPay(1, 2, mapOf("step" to 9)) sends step 2.
        return json
            .put("flow", flow)
            .put("type", type)
            .put("step", step)
            .put("account_id", config.accountId)
            .put("account_type", config.accountType)
            .put("time", System.currentTimeMillis())
    }

    private fun record(flow: String, type: Int, step: Int, extra: Map<String, Any?>?) {
        // Each call sends exactly one event, as a JSON string.
        ComboTraceProxy.recordEvent(event(flow, type, step, extra).toString())
    }
}
