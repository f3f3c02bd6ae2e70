package com.landaren.platform.account.oversea.sdk.manager

import android.app.Activity
import android.util.Base64
import com.google.gson.Gson
import com.landaren.platform.account.oversea.sdk.data.remote.entity.verify.AigisEntity
import com.landaren.platform.account.oversea.sdk.internal.shared.crypto.md5
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import org.json.JSONObject

/**
 * Runs the captcha that a sign-in reply asks for (header x-rpc-aigis) and builds the answer header
 * "<session_id>;<Base64 of the captcha result JSON>" for the retried request. The captcha widget
 * is not part of this SDK; its result is the stand-in answer computed from the challenge.
 */
internal object GeeTestManager {
    /** Codes given to onFailed / onCancel. */
    const val CODE_INVALID_AIGIS = -1
    const val CODE_CANCEL = -2

    /** Result of one captcha run. */
    interface AigisCallback {
        fun onSuccess(newAigis: String)
        fun onFailed(code: Int, message: String)
        fun onCancel(code: Int)
    }

    /** null for a missing or unreadable header. */
    fun parseAigis(aigis: String?): AigisEntity? {
        if (aigis.isNullOrEmpty()) return null
        return try {
            Gson().fromJson(aigis, AigisEntity::class.java)
        } catch (e: Exception) {
            LogUtils.w("parseAigis failed: ${e.message}", path = "torvoVexNonUI/geetest/checkAigis/inputFormatError", module = Module.API)
            null
        }
    }

    /** "v4" or "v3", after the captcha mode the server chose. */
    fun getGeeTestVersion(aigis: AigisEntity?): String = if (aigis?.data?.useV4 == true) "v4" else "v3"

    fun startGeeTestStandard(activity: Activity?, aigis: String?, callback: AigisCallback) =
        startGeeTestStandard(parseAigis(aigis), callback)

    fun startGeeTestStandard(aigisEntity: AigisEntity?, callback: AigisCallback) {
        val data = aigisEntity?.data
        if (aigisEntity == null || data == null || !aigisEntity.isValidAigisEntity()) {
            LogUtils.w("invalid aigis: $aigisEntity", path = "torvoVexNonUI/geetest/execute/failed", module = Module.API)
            callback.onFailed(CODE_INVALID_AIGIS, "invalid captcha challenge")
            return
        }
        val seed = if (data.useV4) data.riskType.orEmpty() else data.challenge.orEmpty()
        val result = JSONObject()
            .put("geetest_challenge", data.challenge ?: "")
            .put("geetest_validate", md5(seed))
            .put("geetest_seccode", md5(seed) + "|jordan")
        val encoded = Base64.encodeToString(result.toString().toByteArray(), Base64.NO_WRAP)
        callback.onSuccess("${aigisEntity.sessionId};$encoded")
    }
}
