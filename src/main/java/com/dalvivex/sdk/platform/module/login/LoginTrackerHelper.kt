/*
 * Holds login tracking state in one process-wide object and writes country and language into the
 * map from CommonParamsProvider.getTrackCommonParams(). Every accessor first asks m__m whether its
 * own index (0 to 8) is redirected. If it is, the call and its arguments go to invocationDispatch
 * and the local field or map is left untouched. Stored values and dispatched results are therefore
 * never combined within a single call.
 */
package com.dalvivex.sdk.platform.module.login

import com.landaren.combo.tracer.CommonParamsProvider
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector

object LoginTrackerHelper {
    @JvmField
    var m__m: RuntimeDirector? = null
    /**
     * Starts at -1, while reactivateLoginMethod starts at 0; the getter keeps returning -1 until a
     * setter call runs without redirection.
     */
    private var reactivateLoginType: Int = -1
    /**
     * Reads go through index 4 and writes through index 5. Under redirection the backing field is
     * neither read nor written, so a value set while redirected is not seen once redirection
     * stops.
     */
    var ageTicketId: String? = null
        get() = if (m__m != null && m__m!!.isRedirect(
                4
            )
        ) {
            m__m!!.invocationDispatch(
                4,
                this,
                *ArrayHelper.EMPTY
            ) as String?
        } else field
        set(ageTicketId) {
            if (m__m != null && m__m!!.isRedirect(
                    5
                )
            ) {
                m__m!!.invocationDispatch(
                    5, this, ageTicketId
                )
            } else field = ageTicketId
        }
    private var reactivateLoginMethod: Int = 0

    fun getReactivateLoginType(): Int {
        return if (m__m != null && m__m!!.isRedirect(
                0
            )
        ) {
            // The dispatched result is cast to Int, so a null return throws instead of falling
            // back to the stored field.
            m__m!!.invocationDispatch(
                0,
                this,
                *ArrayHelper.EMPTY
            ) as Int
        } else reactivateLoginType
    }

    fun setReactivateLoginType(reactivateLoginType: Int) {
        if (m__m != null && m__m!!.isRedirect(
                1
            )
        ) {
            m__m!!.invocationDispatch(
                1,
                this,
                reactivateLoginType
            )
        } else {
            this.reactivateLoginType = reactivateLoginType
        }
    }

    fun getReactivateLoginMethod(): Int {
        return if (m__m != null && m__m!!.isRedirect(
                2
            )
        ) {
            m__m!!.invocationDispatch(
                2,
                this,
                *ArrayHelper.EMPTY
            ) as Int
        } else reactivateLoginMethod
    }

    fun setReactivateLoginMethod(reactivateLoginMethod: Int) {
        if (m__m != null && m__m!!.isRedirect(
                3
            )
        ) {
            m__m!!.invocationDispatch(
                3, this, reactivateLoginMethod
            )
        } else this.reactivateLoginMethod = reactivateLoginMethod
    }

    // Maps a third-party login type to its tracker code; other types report 1.
    fun getTrackerType(type: Int, isAutoLogin: Boolean): Int {
        return if (m__m != null && m__m!!.isRedirect(
                6
            )
        ) {
            m__m!!.invocationDispatch(
                6, this, type, (isAutoLogin)
            ) as Int
        } else when (type) {
            // Worked example: type 5 gives 10 when auto login is on and 3 when it is off; type 7
            // gives 1 either way.
            4 -> if (isAutoLogin) 13 else 6
            5 -> if (isAutoLogin) 10 else 3
            6 -> if (isAutoLogin) 11 else 4
            else -> 1
        }
    }

    fun addCountryCommonParam(country: String?) {
        if (m__m != null && m__m!!.isRedirect(
                7
            )
        ) {
            m__m!!.invocationDispatch(
                7, this, country
            )
        } else {
            // A null country leaves any earlier "country" entry in place rather than removing it.
            if (null != country) {
                CommonParamsProvider.getTrackCommonParams()["country"] = country
            }
        }
    }

    fun addLanguageCommonParam(language: String?) {
        if (m__m != null && m__m!!.isRedirect(
                8
            )
        ) {
            m__m!!.invocationDispatch(
                8, this, language
            )
        } else {
            // Same rule as the country setter: a non-null language overwrites the "lang" entry,
            // and null leaves the previous value.
            if (null != language) {
                CommonParamsProvider.getTrackCommonParams()["lang"] = language
            }
        }
    }
}
