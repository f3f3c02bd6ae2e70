package com.landaren.combo.plugin.ui

/**
 * The elements of one interface id, kept by id in registration order.
 */
interface IElementsManager {
    /** Adds the element, replacing one with the same tag. */
    fun registerElement(element: ComboElement)

    /** The element with this tag; a blank one is registered first if none exists yet. */
    fun getElement(tag: String): ComboElement

    fun elements(): List<ComboElement>
}

/** The map-backed [IElementsManager] that [ReplaceableUIManager] keeps per interface id. */
internal class ElementsManager : IElementsManager {
    private val elements = LinkedHashMap<String, ComboElement>()

    @Synchronized
    override fun registerElement(element: ComboElement) {
        elements[element.tag] = element
    }

    @Synchronized
    override fun getElement(tag: String): ComboElement =
        elements.getOrPut(tag) { ComboElementFactory.baseElement(tag, { _, _ -> }, "", true, null) }

    @Synchronized
    override fun elements(): List<ComboElement> = elements.values.toList()
}
