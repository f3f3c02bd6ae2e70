/*
 * Posts a local notification and cancels one by id. show creates the channel first on Android 8+
 * and picks a small icon through a chain of fallbacks. When no content intent is given, tapping
 * the notification opens the app's launch activity.
 */
package com.torvinor.framework.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

/**
 * Posts and removes the game's local notifications. Empty channel id/name fall back to one
 * default channel; an empty small-icon name uses the app's icon.
 */
object NotificationUtils {
    private const val DEFAULT_CHANNEL_ID = "combo_sdk_default"
    private const val DEFAULT_CHANNEL_NAME = "Notifications"

    @JvmStatic
    fun show(
        context: Context,
        id: Int,
        title: String?,
        content: String?,
        autoCancel: Boolean,
        channelId: String,
        channelName: String,
        smallIconName: String,
        contentIntent: PendingIntent?
    ) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The same resolved id names both the channel created below and the builder's channel, so
        // both must use this value.
        val channel = channelId.ifEmpty { DEFAULT_CHANNEL_ID }
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every call; creating a channel with an id that already exists does not add a
            // second channel.
            manager.createNotificationChannel(
                NotificationChannel(channel, channelName.ifEmpty { DEFAULT_CHANNEL_NAME }, NotificationManager.IMPORTANCE_DEFAULT)
            )
            Notification.Builder(context, channel)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
        // Tries the named drawable first, then the app icon, then a platform icon. getIdentifier
        // returns 0 for an unknown name, which counts as missing.
        val iconId = smallIconName.takeIf { it.isNotEmpty() }
            ?.let { context.resources.getIdentifier(it, "drawable", context.packageName) }
            ?.takeIf { it != 0 }
            ?: context.applicationInfo.icon.takeIf { it != 0 }
            ?: android.R.drawable.ic_dialog_info
        builder.setContentTitle(title ?: "")
            .setContentText(content ?: "")
            .setSmallIcon(iconId)
            .setAutoCancel(autoCancel)
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent)
        } else {
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                // The notification id also serves as the PendingIntent request code, so different
                // notifications keep separate intents.
                builder.setContentIntent(PendingIntent.getActivity(context, id, it, PendingIntent.FLAG_IMMUTABLE))
            }
        }
        manager.notify(id, builder.build())
    }

    @JvmStatic
    fun delNotification(context: Context, id: Int) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(id)
    }
}
