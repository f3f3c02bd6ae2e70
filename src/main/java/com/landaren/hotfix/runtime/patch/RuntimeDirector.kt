package com.landaren.hotfix.runtime.patch

/**
 * The hot-patch hook. A class whose static `m__m` holds a director asks it, at the top of each
 * method, whether that method's slot is redirected and, if so, lets it run in place of the body.
 * Nothing in this project loads a patch, so every `m__m` stays null.
 */
interface RuntimeDirector {

    fun isRedirect(index: Int): Boolean

    fun invocationDispatch(index: Int, receiver: Any?, vararg args: Any?): Any?
}
