package com.landaren.hotfix.runtime.helper

/** Shared argument arrays for [com.landaren.hotfix.runtime.patch.RuntimeDirector] calls. */
object ArrayHelper {

    /** The arguments of a method that takes none. */
    @JvmField
    val EMPTY: Array<Any?> = arrayOf()
}
