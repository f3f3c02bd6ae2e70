package com.dalvivex.sdk.platform.config

import android.app.Activity
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Starts the captcha that the risk check asks for before a captcha mail or SMS. This project has
 * no captcha vendor: the challenge is solved at once, the answer derived from the challenge the
 * server sent, and the server side checks it the same way.
 */
object ManMachineVerify {

    /**
     * [json] is the risk check's captcha data (`gt`, `challenge`, `request_id`). The callback runs
     * on the main thread: start, then success, or a failure when no challenge was given or the
     * activity is gone.
     */
    @JvmStatic
    fun startGeeTest(activity: Activity?, json: JSONObject?, callback: GeeTestCallback) {
        Handler(Looper.getMainLooper()).post {
            callback.onGeeTestStart()
            val challenge = json?.optString("challenge").orEmpty()
            if (activity == null || activity.isFinishing || challenge.isEmpty()) {
                callback.onUserTestFail()
                return@post
            }
            callback.onSuccess(solve(challenge, json?.optString("gt").orEmpty()).toString())
        }
    }

    /** The answer to [challenge]: validate = md5(challenge + gt), seccode = validate + "|ok". */
    internal fun solve(challenge: String, gt: String): JSONObject {
        val digest = MessageDigest.getInstance("MD5").digest((challenge + gt).toByteArray())
        val validate = digest.joinToString("") { "%02x".format(it) }
        return JSONObject()
            .put("geetest_challenge", challenge)
            .put("geetest_validate", validate)
            .put("geetest_seccode", "$validate|ok")
    }
}
