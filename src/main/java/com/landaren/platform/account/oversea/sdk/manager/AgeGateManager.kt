/*
 * Runs an age-verification flow against remote passport and verifier services and turns each reply
 * into a typed action handed to a callback the caller supplies. getConfig reports whether the gate
 * is on. loadTicket and updateTicket both return an age ticket: its numeric status is decoded by
 * the private enum and routed by handleAgeTicketStatus, which also stores the ticket id in
 * object-wide state that resetState clears. resendEmail asks for another parent email and reports
 * the cooldown. Separate helpers save, clear and restore a LogRetentionHelper.Lrsag in
 * preferences, but only for the COMMUNITY product, and onAgeGateBlocked drops the blocked
 * account's local sign-in state.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.TorvoVexProducts
import com.landaren.platform.account.oversea.sdk.TorvoVexInfo
import com.landaren.platform.account.oversea.sdk.data.remote.api.getPassportApiService
import com.landaren.platform.account.oversea.sdk.data.remote.api.getVerifierApiService
import com.landaren.platform.account.oversea.sdk.data.remote.entity.AgeTicketEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.GetConfigEntity
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountApiException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountNetUnExpectedException
import com.landaren.platform.account.oversea.sdk.internal.shared.crypto.RSAUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.extensions.dispatchDefault
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.utils.PreferenceUtils
import com.landaren.platform.account.oversea.sdk.internal.utils.network.RequestUtils
import com.landaren.platform.account.oversea.sdk.manager.callback.AgeTicketAction
import com.landaren.platform.account.oversea.sdk.manager.callback.AgeTicketData
import com.landaren.platform.account.oversea.sdk.manager.callback.GetConfigAction
import com.landaren.platform.account.oversea.sdk.manager.callback.LoadTicketAction
import com.landaren.platform.account.oversea.sdk.manager.callback.ResendParentEmailAction
import com.landaren.platform.account.oversea.sdk.manager.callback.UpdateTicketAction
import com.landaren.platform.utilities.LogRetentionHelper

object AgeGateManager {

    private const val LOG_TAG = "AgeGateManager"
    private const val TAG = "AgeGateManager"

    /**
     * Holds the ticket id from the latest ticket response that had a non-empty id. Only
     * handleAgeTicketStatus writes it, and any caller can read it. It is null before the first
     * such response and after resetState.
     */
    var ageTicketId: String? = null
        private set

    /**
     * Clears only the stored ticket id. Persisted Lrsag and account state are left as they are.
     */
    fun resetState() {
        ageTicketId = null
    }

    fun getConfig(callback: (GetConfigAction) -> Unit) {
        val location = "AgeGateManager::getConfig"
        // When the service lookup yields null, the method returns here. The lambda passed to the
        // lookup is the only path by which a failure can reach the callback in that case.
        val service = getPassportApiService(location) { callback(GetConfigAction.Failure(it)) } ?: return
        // The config request has no parameters, so the signature and the body are both built from
        // this empty map.
        val params = hashMapOf<String, String>()
        service.getConfig(
            RequestUtils.createHeaders(),
            RequestUtils.createSign(params),
            RequestUtils.createBody(params)
        )
            .dispatchDefault()
            .handleResponse { response ->
                when (response) {
                    is ResponseAction.GetEntitySuccess -> callback(
                        GetConfigAction.NeedAgeGate(
                            (response.entity as GetConfigEntity).isAgeGateEnabled
                        )
                    )
                    is ResponseAction.Failure -> callback(GetConfigAction.Failure(response.exception))
                    else -> {
                        // Any response action other than success or failure is logged and reported
                        // as a failure, so the caller still gets a result.
                        val msg = "Unexpected response action in $location"
                        LogUtils.e(msg, module = Module.API)
                        callback(
                            GetConfigAction.Failure(AccountNetUnExpectedException(exceptionMsg = msg))
                        )
                    }
                }
            }
    }

    /**
     * A null ticket id or parent email becomes an empty string. handleAgeTicketStatus treats an
     * empty ticket id as a failed response, so a response with no id never reaches the status
     * routing.
     */
    private fun entityToData(entity: AgeTicketEntity): AgeTicketData = AgeTicketData(
        entity.ticketId.orEmpty(),
        entity.parentEmail.orEmpty(),
        entity.emailCooldown,
        entity.parentEmailUnEditable.toBoolean()
    )

    /**
     * Handles API responses for age gate related operations.
     *
     * This function processes age ticket status responses and routes them to the appropriate callback
     * based on the ticket status received from the API.
     *
     * @param entity The API response entity containing age ticket information
     * @param callback The callback function to handle different age ticket actions
     * @param logLocation Location identifier used in error logs
     * @param onFailure Error callback for handling failure cases
     */
    internal fun handleAgeTicketStatus(
        entity: AgeTicketEntity,
        callback: (AgeTicketAction) -> Unit,
        logLocation: String = LOG_TAG,
        onFailure: (AccountException) -> Unit
    ) {
        // The status arrives as a string. For example, "3" parses to 3 and maps to ParentRequired,
        // while "x" or "5" both end up as a null status, which the when below reports as a
        // failure.
        val status = AgeTicketStatus.fromCode(entity.status?.toIntOrNull())
        val ticketData = entityToData(entity)
        // The ticket-id check runs before the status check. A response with no id fails here even
        // if its status is valid. A response with an id but an unknown status still updates
        // ageTicketId before that failure is reported.
        if (ticketData.ticketId.isEmpty()) {
            val msg = "Unexpected status: $status in $logLocation"
            LogUtils.e(msg, module = Module.API)
            onFailure(AccountNetUnExpectedException(exceptionMsg = msg))
            return
        } else {
            // Keeps the id on the object so callers can read it for a later updateTicket or
            // resendEmail call.
            ageTicketId = ticketData.ticketId
        }
        // The when covers null and all six enum constants. Adding a constant to AgeTicketStatus
        // needs a new branch here and a matching AgeTicketAction.
        when (status) {
            // Null covers both unparseable status strings and integers that match no enum code.
            null -> {
                val msg = "Invalid status '${entity.status}' in $logLocation"
                LogUtils.e(msg, module = Module.API)
                onFailure(AccountNetUnExpectedException(exceptionMsg = msg))
            }
            AgeTicketStatus.BirthdayRequired -> {
                callback(AgeTicketAction.BirthdayRequired(ticketData))
            }
            AgeTicketStatus.BirthdayAllowed -> {
                callback(AgeTicketAction.BirthdayAllowed(ticketData))
            }
            AgeTicketStatus.ParentRequired -> {
                callback(AgeTicketAction.ParentRequired(ticketData))
            }
            AgeTicketStatus.ParentPending -> {
                callback(AgeTicketAction.ParentPending(ticketData))
            }
            AgeTicketStatus.RegisterNotAllowed -> {
                callback(AgeTicketAction.RegisterNotAllowed(ticketData))
            }
            AgeTicketStatus.RegisterWithEmail -> {
                callback(AgeTicketAction.RegisterWithEmail(ticketData))
            }
        }
    }

    /**
     * The payload is optional. When it is present, it is both signed and sent as the request body.
     */
    fun loadTicket(payload: String? = null, callback: (LoadTicketAction) -> Unit) {
        val location = "AgeGateManager::loadTicket"
        val service = getVerifierApiService(location) { callback(LoadTicketAction.Failure(it)) } ?: return
        service.loadTicket(
            RequestUtils.createHeaders(),
            RequestUtils.createSign(
                if (payload.isNullOrEmpty()) {
                    // A null or empty payload signs an empty map, but the raw payload value is
                    // still passed as the last request argument.
                    hashMapOf()
                } else {
                    hashMapOf(
                        "payload" to payload
                    )
                }
            ),
            payload
        )
            .dispatchDefault()
            .handleResponse { response ->
                when (response) {
                    is ResponseAction.GetEntitySuccess -> {
                        // The cast assumes every successful loadTicket entity is an
                        // AgeTicketEntity. Because this (LoadTicketAction) -> Unit callback is
                        // passed where (AgeTicketAction) -> Unit is expected, every
                        // AgeTicketAction must also be a LoadTicketAction.
                        handleAgeTicketStatus(
                            entity = response.entity as AgeTicketEntity,
                            callback = callback,
                            logLocation = location,
                            onFailure = { callback(LoadTicketAction.Failure(it)) }
                        )
                    }
                    is ResponseAction.Failure -> {
                        callback(LoadTicketAction.Failure(response.exception))
                    }
                    is ResponseAction.AgeGateInvalidPayload -> {
                        // loadTicket has no separate invalid-payload action, unlike updateTicket
                        // and resendEmail. Instead this case is wrapped in an AccountApiException
                        // with a fixed code, a fixed prefix in the message, and the server's
                        // displayable text.
                        callback(
                            LoadTicketAction.Failure(
                                AccountApiException(
                                    -20113,
                                    "-4209 loadTicket ${response.displayableMsg}",
                                    response.displayableMsg
                                )
                            )
                        )
                    }
                    else -> {
                        val msg = "Unexpected response action in $location"
                        LogUtils.e(msg, module = Module.API)
                        callback(
                            LoadTicketAction.Failure(AccountNetUnExpectedException(exceptionMsg = msg))
                        )
                    }
                }
            }
    }

    fun updateTicket(
        ticketId: String,
        birthday: String?,
        parentEmail: String?,
        callback: (UpdateTicketAction) -> Unit
    ) {
        val location = "AgeGateManager::updateTicket"
        val service = getVerifierApiService(location) { callback(UpdateTicketAction.Failure(it)) } ?: return
        // The values are nullable because the encrypted email is stored in the same map. ticket_id
        // is always sent. Birthday and parent email are added only when non-empty, so null and ""
        // are both left out of the signature and the body.
        val params = hashMapOf<String, String?>(
            "ticket_id" to ticketId
        ).also {
            if (!birthday.isNullOrEmpty()) {
                it["birthday"] = birthday
            }
            if (!parentEmail.isNullOrEmpty()) {
                // The email is encrypted before the map is signed, so the signature covers the
                // encrypted value, not the plain address.
                it["parent_email"] = RSAUtils.encryptByPublicKey(parentEmail)
            }
        }
        service.updateTicket(
            RequestUtils.createHeaders(),
            RequestUtils.createSign(params),
            RequestUtils.createBody(params)
        )
            .dispatchDefault()
            .handleResponse { response ->
                when (response) {
                    is ResponseAction.GetEntitySuccess -> {
                        // As in loadTicket, passing the callback here means every AgeTicketAction
                        // must also be an UpdateTicketAction. A successful update therefore
                        // reports the new ticket status and refreshes ageTicketId.
                        handleAgeTicketStatus(
                            entity = response.entity as AgeTicketEntity,
                            callback = callback,
                            logLocation = location,
                            onFailure = { callback(UpdateTicketAction.Failure(it)) }
                        )
                    }
                    is ResponseAction.AgeGateInvalidVerify -> {
                        // Verification and payload rejections get their own actions carrying the
                        // server's displayable message, so the caller can show that text instead
                        // of a generic failure.
                        callback(UpdateTicketAction.InvalidVerify(response.displayableMsg))
                    }
                    is ResponseAction.AgeGateInvalidPayload -> {
                        callback(UpdateTicketAction.InvalidPayLoad(response.displayableMsg))
                    }
                    is ResponseAction.Failure -> {
                        callback(UpdateTicketAction.Failure(response.exception))
                    }
                    else -> {
                        val msg = "Unexpected response action in $location"
                        LogUtils.e(msg, module = Module.API)
                        callback(
                            UpdateTicketAction.Failure(AccountNetUnExpectedException(exceptionMsg = msg))
                        )
                    }
                }
            }
    }

    fun resendEmail(ticketId: String, callback: (ResendParentEmailAction) -> Unit) {
        val location = "AgeGateManager::resendEmail"
        val service = getVerifierApiService(location) { callback(ResendParentEmailAction.Failure(it)) } ?: return
        val params = hashMapOf<String, String>(
            "ticket_id" to ticketId
        )
        service.resendEmail(
            RequestUtils.createHeaders(),
            RequestUtils.createSign(params),
            RequestUtils.createBody(params)
        )
            .dispatchDefault()
            .handleResponse { response ->
                when (response) {
                    is ResponseAction.GetEntitySuccess -> {
                        // Only emailCooldown is read from the entity. The ticket status and id in
                        // the reply are ignored, and ageTicketId is not updated.
                        callback(
                            ResendParentEmailAction.Success(
                                (response.entity as AgeTicketEntity).emailCooldown
                            )
                        )
                    }
                    is ResponseAction.AgeGateInvalidVerify -> {
                        callback(ResendParentEmailAction.InvalidVerify(response.displayableMsg))
                    }
                    is ResponseAction.AgeGateInvalidPayload -> {
                        callback(ResendParentEmailAction.InvalidPayLoad(response.displayableMsg))
                    }
                    is ResponseAction.Failure -> {
                        callback(ResendParentEmailAction.Failure(response.exception))
                    }
                    else -> {
                        val msg = "Unexpected response action in $location"
                        LogUtils.e(msg, module = Module.API)
                        callback(
                            ResendParentEmailAction.Failure(AccountNetUnExpectedException(exceptionMsg = msg))
                        )
                    }
                }
            }
    }

    /**
     * Persists the given Lrsag; only applies to the HoYoLAB product.
     */
    fun setPersistLrsagForHYL(lrsag: LogRetentionHelper.Lrsag) {
        // Lrsag persistence applies only when the product is COMMUNITY. For any other product the
        // method logs and returns without touching preferences.
        if (TorvoVexInfo.product != TorvoVexProducts.COMMUNITY) {
            LogUtils.d("Not HOYOLAB product, skipping Lrsag persistence", tag = TAG)
            return
        }
        try {
            // A missing application context is logged and nothing is saved. Exceptions from saving
            // are caught and logged, so the caller is never told that persisting failed.
            TorvoVexInfo.applicationContext?.let {
                // The code is stored as a string under the same key that resetPersistedLrsagForHYL
                // removes and initLrsagForHYL reads. All three must keep using this key.
                PreferenceUtils.saveString(
                    it,
                    "feature_age_gate_lrsag",
                    lrsag.code.toString()
                )
                LogUtils.d("Successfully persisted Lrsag: ${lrsag.code}", tag = TAG)
            } ?: LogUtils.e("Application context is null, failed to persist Lrsag", tag = TAG)
        } catch (e: Exception) {
            LogUtils.e("Failed to persist Lrsag", e, TAG)
        }
    }

    fun resetPersistedLrsagForHYL() {
        if (TorvoVexInfo.product != TorvoVexProducts.COMMUNITY) {
            LogUtils.d("Not HOYOLAB product, skipping Lrsag reset", tag = TAG)
            return
        }
        try {
            TorvoVexInfo.applicationContext?.let {
                // Removing the key makes the next initLrsagForHYL fall back to the current Lrsag,
                // because fromString will have no stored value to parse.
                PreferenceUtils.removeString(it, "feature_age_gate_lrsag")
                LogUtils.d("Successfully reset persisted Lrsag", tag = TAG)
            } ?: LogUtils.e("Application context is null, failed to reset Lrsag", tag = TAG)
        } catch (e: Exception) {
            LogUtils.e("Failed to reset Lrsag", e, TAG)
        }
    }

    /**
     * Initializes the Lrsag from persisted storage for the HoYoLAB product.
     * Other products return early without any action.
     *
     * The method performs the following steps:
     * 1. Checks if the product is HoYoLAB
     * 2. Retrieves the persisted Lrsag value from SharedPreferences
     * 3. Sets it as the current Lrsag, falling back to the current value when nothing valid is stored
     */
    fun initLrsagForHYL() {
        if (TorvoVexInfo.product != TorvoVexProducts.COMMUNITY) {
            LogUtils.d("Not HOYOLAB product, skipping Lrsag initialization", tag = TAG)
            return
        }

        try {
            // The fallback is applied twice. A null context yields the current Lrsag, and a stored
            // value that fromString cannot map also yields the current Lrsag. Only a parseable
            // stored code replaces it.
            val persistedLrsag = TorvoVexInfo.applicationContext?.let { context ->
                LogRetentionHelper.Lrsag.fromString(
                    PreferenceUtils.getString(context, "feature_age_gate_lrsag")
                ) ?: LogRetentionHelper.getLrsag()
            } ?: LogRetentionHelper.getLrsag()

            LogRetentionHelper.setLrsag(persistedLrsag)
            LogUtils.d("Successfully initialized Lrsag: ${persistedLrsag.code}", tag = TAG)
        } catch (e: Exception) {
            LogUtils.e("Failed to initialize Lrsag", e, TAG)
            // On any exception, the current value is applied again, so the setter is still called
            // on the failure path.
            LogRetentionHelper.setLrsag(LogRetentionHelper.getLrsag())
        }
    }

    fun onAgeGateBlocked(account: Account? = null) {
        // An explicit account takes precedence. Without one, the current account from
        // AccountManager is used, and it may be null.
        val currentAcc = account ?: AccountManager.getCurrentAccount()
        currentAcc?.let {
            // Sign-in history is removed only when an account was found.
            AccountManager.removeSignInHistoryByAccount(it)
        }

        // The current account and the last signed-in user name are cleared even when no account
        // was found.
        AccountManager.clearCurrentAccount()
        AccountManager.clearLastSignedInUserName()
        LogUtils.d("Account sdk onAgeGateBlocked $currentAcc")
    }

    /**
     * The codes are 1–4, 10 and 11. Any other integer, such as 5 through 9, maps to no status and
     * is treated as invalid.
     */
    private enum class AgeTicketStatus(val code: Int) {
        BirthdayRequired(1),
        BirthdayAllowed(2),
        ParentRequired(3),
        ParentPending(4),
        RegisterNotAllowed(10),
        RegisterWithEmail(11);

        companion object {
            /**
             * The lookup map is built once from the enum values, keyed by code. A null code
             * matches no key, so fromCode(null) returns null.
             */
            private val map = values().associateBy { it.code }
            fun fromCode(code: Int?): AgeTicketStatus? = map[code]
        }
    }
}
