package com.garteto.garteto_mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.NotificationManager.IMPORTANCE_DEFAULT
import android.app.NotificationManager.IMPORTANCE_HIGH
import android.app.NotificationManager.IMPORTANCE_LOW
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log
import logging.CallLogger

const val GARTETO_CHANNEL_ID_MESSAGE = "garteto_message_v2"
const val GARTETO_CHANNEL_ID_REMIND_URGENT = "garteto_remind_urgent"
const val GARTETO_CHANNEL_ID_CALL_INCOMING = "garteto_call_incoming_v2"
const val GARTETO_CHANNEL_ID_CALL_ONGOING = "garteto_call_ongoing_v2"
const val GARTETO_CHANNEL_ID_SCREEN_SHARE = "garteto_screen_share_v1"

fun ensureGarteToNotificationChannels(context: Context) {
    fun ensureChannel(
        manager: NotificationManager,
        context: Context,
        channelId: String,
        channelName: String,
        channelDescription: String,
        importance: Int,
        lockscreenVisibility: Int,
        usage: Int?,
        vibrationPattern: LongArray?,
        soundResName: String? = null,
        withSound: Boolean = true,
        withVibration: Boolean = true
    ) {
        // Once a channel exists, the system keeps its sound, vibration and importance, so an
        // existing ID is reused as is. Changing these arguments needs a new channel ID.
        val existing = manager.getNotificationChannel(channelId)
        if (existing != null) {
            Log.i(
                "garteto_push",
                "reuseChannel id=$channelId importance=${existing.importance} sound=${existing.sound} vibrate=${existing.shouldVibrate()} lock=${existing.lockscreenVisibility}"
            )
            return
        }

        // Sound needs a usage for its AudioAttributes, so a null usage gives a silent channel.
        val playSound = withSound && usage != null
        val playVibration = withVibration && vibrationPattern != null && vibrationPattern.isNotEmpty()
        // Without a raw resource name, the system default for the usage is used: alarm, ringtone,
        // otherwise notification.
        val soundUri = if (!playSound) null else {
            if (soundResName != null) {
                Uri.parse("android.resource://${context.packageName}/raw/$soundResName")
            } else {
                RingtoneManager.getDefaultUri(
                    when (usage) {
                        AudioAttributes.USAGE_ALARM -> RingtoneManager.TYPE_ALARM
                        AudioAttributes.USAGE_NOTIFICATION_RINGTONE -> RingtoneManager.TYPE_RINGTONE
                        else -> RingtoneManager.TYPE_NOTIFICATION
                    }
                )
            }
        }

        val channel = NotificationChannel(channelId, channelName, importance).apply {
            this.description = channelDescription
            this.lockscreenVisibility = lockscreenVisibility
            com.dexterous.flutterlocalnotifications.a_2.w(this)
            enableVibration(playVibration)
            if (playVibration) {
                this.vibrationPattern = vibrationPattern
            } else {
                this.vibrationPattern = longArrayOf(0L)
            }
            if (playSound) {
                setSound(
                    soundUri,
                    AudioAttributes.Builder()
                        .setUsage(usage!!)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
            } else {
                // Clears the sound explicitly, because a new channel otherwise plays the default
                // notification sound.
                setSound(null, null)
            }
        }
        manager.createNotificationChannel(channel)
    }

    // Notification channels exist only from API 26. Earlier versions return without doing
    // anything.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

    try {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        listOf(
            "garteto_message",
            "garteto_remind",
            "garteto_remind_v2",
            "garteto_call_incoming_v1",
            "garteto_call_ongoing_v1",
            "garteto_call_ongoing_v2"
        ).forEach { oldId ->
            try {
                if (manager.getNotificationChannel(oldId) != null) {
                    manager.deleteNotificationChannel(oldId)
                }
            } catch (e: Exception) {
            }
        }

        // Pattern in milliseconds: wait 0, buzz 150, pause 100, buzz 150.
        ensureChannel(
            manager,
            context,
            GARTETO_CHANNEL_ID_MESSAGE,
            "消息通知",
            "普通消息通知",
            IMPORTANCE_DEFAULT,
            Notification.VISIBILITY_PRIVATE,
            AudioAttributes.USAGE_NOTIFICATION,
            longArrayOf(0L, 150L, 100L, 150L)
        )
        ensureChannel(
            manager,
            context,
            GARTETO_CHANNEL_ID_REMIND_URGENT,
            "催促通知",
            "催促/紧急提醒通知",
            IMPORTANCE_HIGH,
            Notification.VISIBILITY_PRIVATE,
            AudioAttributes.USAGE_ALARM,
            longArrayOf(0L, 250L, 250L, 250L)
        )
        ensureChannel(
            manager,
            context,
            GARTETO_CHANNEL_ID_CALL_INCOMING,
            "通话来电",
            "语音和视频来电通知",
            IMPORTANCE_HIGH,
            Notification.VISIBILITY_PUBLIC,
            AudioAttributes.USAGE_NOTIFICATION_RINGTONE,
            longArrayOf(0L, 400L, 250L, 400L),
            "garteto_call_incoming"
        )
        // No usage, no pattern and both flags off give a silent channel with no vibration.
        ensureChannel(
            manager,
            context,
            GARTETO_CHANNEL_ID_CALL_ONGOING,
            "通话进行中",
            "当前进行中的通话控制通知",
            IMPORTANCE_DEFAULT,
            Notification.VISIBILITY_PRIVATE,
            null,
            null,
            withSound = false,
            withVibration = false
        )
        ensureChannel(
            manager,
            context,
            GARTETO_CHANNEL_ID_SCREEN_SHARE,
            "屏幕共享",
            "屏幕共享采集状态",
            IMPORTANCE_LOW,
            Notification.VISIBILITY_PRIVATE,
            null,
            null,
            withSound = false,
            withVibration = false
        )
    } catch (e: Exception) {
        // An exception here is logged and not rethrown.
        CallLogger.log("ensureNotificationChannels failed: ", e.message, "garteto_push")
    }
}
