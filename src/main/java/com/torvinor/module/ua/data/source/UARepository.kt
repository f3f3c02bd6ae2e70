package com.torvinor.module.ua.data.source

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.torvinor.module.ua.UAContext
import com.torvinor.module.ua.data.UserAgreementCacheEntity
import com.torvinor.openapi.ComboApplication

/**
 * The agreement state kept on the device, per app id: one "external" entry for the agreement
 * shown before login, and one "internal" entry per account uid. Stored as JSON in preferences.
 */
class UARepository(private val gson: Gson = Gson()) {

    fun getExternalUserAgreementInfo(): UserAgreementCacheEntity? = read(externalKey())

    fun saveExternalUserAgreementInfo(entity: UserAgreementCacheEntity) = write(externalKey(), entity)

    fun getInternalUserAgreementInfo(uid: String): UserAgreementCacheEntity? = read(internalKey(uid))

    fun saveInternalUserAgreementInfo(uid: String, entity: UserAgreementCacheEntity) = write(internalKey(uid), entity)

    private fun externalKey() = "external_${UAContext.appId}"

    private fun internalKey(uid: String) = "internal_${UAContext.appId}_$uid"

    private fun prefs(): SharedPreferences? =
        ComboApplication.getContext()?.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

    private fun read(key: String): UserAgreementCacheEntity? {
        val text = prefs()?.getString(key, null) ?: return null
        return try {
            gson.fromJson(text, UserAgreementCacheEntity::class.java)
        } catch (e: JsonParseException) {
            // A damaged entry counts as none: the page shows and the entry is written afresh.
            null
        }
    }

    private fun write(key: String, entity: UserAgreementCacheEntity) {
        prefs()?.edit()?.putString(key, gson.toJson(entity))?.apply()
    }

    companion object {
        const val SP_NAME = "combo_user_agreement"
    }
}
