package com.landaren.combo.framework

/**
 * The registry of loadable modules: the start registers each module (or a factory for it) under
 * its name, e.g. "passport-os"; loadModule creates it on first use and answers the same instance
 * after. An unknown name answers null.
 */
object ModulesManager {

    private val factories = HashMap<String, () -> Any>()
    private val loaded = HashMap<String, Any>()

    @Synchronized
    fun registerModule(name: String, factory: () -> Any) {
        factories[name] = factory
        loaded.remove(name)
    }

    @Synchronized
    fun loadModule(name: String): Any? {
        loaded[name]?.let { return it }
        val module = factories[name]?.invoke() ?: return null
        loaded[name] = module
        return module
    }
}
