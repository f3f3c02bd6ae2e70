package com.torvinor.module.notice

import com.torvinor.module.notice.entity.AnnEntity
import com.torvinor.module.notice.entity.AnnListResponseEntity
import com.torvinor.module.notice.h5log.NoticeH5Log
import com.torvinor.module.notice.js.ConsumeRedPointBridge
import com.torvinor.module.notice.js.PushAnnListBridge
import com.torvinor.module.notice.utils.NoticeUtils
import com.torvinor.openapi.ComboApplication
import com.torvinor.support.basewebview.common.view.BaseContentWebView
import com.landaRen.support.utils.PreferenceTools
import com.landaren.combo.framework.InvokeNotify
import com.landaren.combo.interf.INoticeInternal
import org.json.JSONObject

/**
 * The notice module's state: the announcement list that the notice page pushes and its red point
 * (announcements the player has not read), which goes to the game as the [RED_POINT_NOTIFY]
 * notification whenever it may have changed. Read versions are kept per role and server.
 */
class NoticeHandler private constructor() : INoticeInternal {

    @Volatile
    var serverId: String = ""
        private set

    @Volatile
    private var level: Int = 0

    private val announcements = LinkedHashMap<Int, AnnEntity>()

    /** Takes a new announcement list (from the page when [fromWeb]) and tells the game its red point. */
    fun checkAnnListResponse(response: AnnListResponseEntity?, serverId: String?, fromWeb: Boolean) {
        if (response == null) {
            NoticeH5Log.h5Report("ann_list_invalid", mapOf("from_web" to fromWeb))
            return
        }
        if (!serverId.isNullOrEmpty()) this.serverId = serverId
        synchronized(announcements) {
            announcements.clear()
            response.list.orEmpty().forEach { announcements[it.annId] = it }
        }
        notifyRedPoint()
    }

    /** The player has read version [remindVersion] of announcement [annId]. */
    fun webConsumeRedPoint(annId: Int, remindVersion: Int) {
        if (readVersion(annId) >= remindVersion) return
        PreferenceTools.saveString(ComboApplication.getContext(), PREFS_FILE, readKey(annId), remindVersion.toString())
        notifyRedPoint()
    }

    /** The announcements that show a red point now. */
    fun unreadAnnouncements(): List<AnnEntity> {
        val current = synchronized(announcements) { announcements.values.toList() }
        return current.filter { it.remind == 1 && level >= it.levelLimit && readVersion(it.annId) < it.remindVersion }
    }

    override fun levelUp(params: String?) {
        level = try {
            JSONObject(params ?: "").optInt("level", level)
        } catch (e: Exception) {
            params?.trim()?.toIntOrNull() ?: level
        }
        notifyRedPoint()
    }

    override fun setServerID(serverId: String?) {
        if (serverId.isNullOrEmpty() || serverId == this.serverId) return
        this.serverId = serverId
        notifyRedPoint()
    }

    private fun notifyRedPoint() {
        val unread = unreadAnnouncements()
        InvokeNotify.notify(
            RED_POINT_NOTIFY,
            JSONObject().put("red_point", unread.isNotEmpty()).put("count", unread.size).toString()
        )
    }

    private fun readVersion(annId: Int): Int =
        PreferenceTools.getString(ComboApplication.getContext(), PREFS_FILE, readKey(annId)).toIntOrNull() ?: 0

    private fun readKey(annId: Int): String {
        val roleId = try {
            NoticeUtils.uid
        } catch (e: Exception) {
            ""
        }
        return "${roleId}_${serverId}_$annId"
    }

    companion object {
        const val RED_POINT_NOTIFY = "notice_red_point"
        private const val PREFS_FILE = "combo_notice_red_point"

        /** The one handler; creating it makes the notice page's bridges answer in every web page. */
        @JvmStatic
        val instance: NoticeHandler by lazy {
            BaseContentWebView.registerBridge("push_ann_list", PushAnnListBridge())
            BaseContentWebView.registerBridge("consume_red_point", ConsumeRedPointBridge())
            NoticeHandler()
        }
    }
}
