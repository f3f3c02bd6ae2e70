package com.landaren.example

import android.app.Activity
import android.os.Bundle
import com.landaren.combo.MHYCombo
import com.torvinor.framework.ComboCallback
import com.torvinor.framework.base.SDKConfig

/**
 * The example game: it registers itself and its result sink with the SDK, then calls the
 * functions it was given by name, each with its parameters ("name" or "name=params").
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
