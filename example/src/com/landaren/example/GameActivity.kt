package com.landaren.example

import android.app.Activity
import android.os.Bundle
import com.landaren.combo.MHYCombo
import com.landaren.combo.PermissionWithTips
import com.torvinor.framework.ComboCallback
import com.torvinor.framework.base.SDKConfig
import com.torvinor.framework.module.launch.LaunchHandler

/**
 * The example game: it registers itself and its result sink with the SDK, then calls the
 * functions it was given by name, each with its parameters ("name" or "name=params"). The
 * system's permission answers go on to the SDK, which asked for them on this activity.
 */
class GameActivity : Activity() {

    val results = mutableListOf<Pair<String, String>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SDKConfig.instance.init(this, object : ComboCallback {
            override fun onResult(funcName: String, result: String) {
                println("<- $funcName: $result")
                results += funcName to result
            }
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        LaunchHandler.instance.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionWithTips.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /** Calls [calls] in order, as a game would; returns each call's direct answer. */
    fun play(calls: List<String>) {
        calls.forEachIndexed { index, call ->
            val name = call.substringBefore('=')
            val params = call.substringAfter('=', "")
            val answer = MHYCombo.invoke(name, params, index)
            println("-> $name($params) = $answer")
        }
    }
}
