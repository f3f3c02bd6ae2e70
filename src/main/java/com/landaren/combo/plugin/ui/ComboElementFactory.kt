package com.landaren.combo.plugin.ui

import com.landaren.combo.interf.INormalCallback
import org.json.JSONObject

/**
 * Builds the elements that screens register.
 */
object ComboElementFactory {
    /**
     * [tag] is the element id ("<interface id>.<name>"), [function] its action, [content] the
     * text it shows, [useContainer] whether it is shown, [hint] the placeholder of an input.
     */
    fun baseElement(
        tag: String,
        function: (JSONObject, INormalCallback) -> Unit,
        content: String?,
        useContainer: Boolean,
        hint: String?
    ): ComboElement = ComboElement(tag, function, content, useContainer, hint)
}
