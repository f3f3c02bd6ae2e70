package com.landaren.combo.common

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable

/**
 * Result of one [ComboNetClient.enqueue] call, delivered on the main thread. The envelope's `data`
 * is parsed into the type argument that the subclass gives, so subclasses must name it
 * (`object : ComboResponseCallback<Foo>()`).
 */
abstract class ComboResponseCallback<T> {

    abstract fun onSuccess(response: T?)

    /** [errCode]: the HTTP status, the envelope's retcode, or one of [ComboNetClient]'s ERROR_ codes. */
    abstract fun onFailure(errCode: Int, t: Throwable)

    internal open fun deliverSuccess(response: T?) = onSuccess(response)

    internal open fun deliverFailure(errCode: Int, t: Throwable) = onFailure(errCode, t)

    /** The type argument given to ComboResponseCallback by the concrete subclass. */
    internal fun dataType(): Type {
        var cls: Class<*> = javaClass
        while (cls != Any::class.java) {
            val sup = cls.genericSuperclass
            if (sup is ParameterizedType &&
                ComboResponseCallback::class.java.isAssignableFrom(sup.rawType as Class<*>)
            ) {
                val arg = sup.actualTypeArguments[0]
                return if (arg is TypeVariable<*>) Any::class.java else arg
            }
            cls = cls.superclass
        }
        return Any::class.java
    }
}
