package com.landaren.combo.plugin.ui

import com.landaren.combo.interf.INormalCallback
import org.json.JSONObject

/**
 * One named part of a screen (a text, an input, a button, a check box): what it shows and what
 * runs when it is used. Callers use both `text` and `getText()/setText()`, so the property's JVM
 * accessors carry other names.
 */
class ComboElement(
    val tag: String,
    function: (JSONObject, INormalCallback) -> Unit,
    text: String?,
    private var visible: Boolean,
    var hint: String?
) {
    @get:JvmName("textValue")
    @set:JvmName("textValue")
    var text: String? = text

    private var checked = false

    /** How a replacement UI renders it: 0 plain, 1 a list of items (the text holds them as JSON). */
    var type: Int = 0

    /**
     * The element's action, called with the screen's input; a null callback means the caller
     * wants no answer.
     */
    val invocation: (JSONObject, INormalCallback?) -> Unit =
        { params, callback -> function(params, callback ?: NO_ANSWER) }

    /**
     * A list element's further actions, keyed by the attribute of its text that holds each one's
     * action index (as "items_delete_action_index": 10002).
     */
    val subInvocations: MutableMap<String, (JSONObject, INormalCallback?) -> Unit> = LinkedHashMap()

    /** The sub-invocation whose action index [params] carries as "action_index", else [invocation]. */
    fun invocationFor(params: JSONObject): (JSONObject, INormalCallback?) -> Unit {
        if (!params.has("action_index") || subInvocations.isEmpty()) return invocation
        val indexes = runCatching { JSONObject(text.orEmpty()) }.getOrNull() ?: return invocation
        val key = subInvocations.keys.firstOrNull { indexes.optInt(it, Int.MIN_VALUE) == params.optInt("action_index") }
        return key?.let { subInvocations.getValue(it) } ?: invocation
    }

    fun getText(): String? = text

    fun setText(text: String?) {
        this.text = text
    }

    fun isVisible(): Boolean = visible

    fun setVisible(visible: Boolean) {
        this.visible = visible
    }

    fun isChecked(): Boolean = checked

    fun setChecked(checked: Boolean) {
        this.checked = checked
    }

    /** The element as a replacement UI receives it. */
    fun toJson(): JSONObject = JSONObject()
        .put("id", tag)
        .put("text", text ?: "")
        .put("visible", visible)
        .put("hint", hint ?: "")
        .put("checked", checked)
        .put("type", type)

    private companion object {
        val NO_ANSWER = object : INormalCallback {
            override fun onSuccess(result: String?) {}
            override fun onFailed(code: Int, e: Exception?) {}
        }
    }
}
