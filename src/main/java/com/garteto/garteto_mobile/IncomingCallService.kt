package com.garteto.garteto_mobile

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.telecom.DisconnectCause
import android.util.Log
import androidx.core.app.NotificationCompat
import org.json.JSONObject

/**
 * The incoming-call stack in the foreground: rings, shows the incoming-call notification and
 * reports the call to telecom. Its actions and extras are those of IncomingCallServiceKt.
 */
class IncomingCallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action.orEmpty()
        Log.i(IncomingCallServiceKt.CALL_STACK_TAG, "onStartCommand action=$action")
        when (action) {
            IncomingCallServiceKt.ACTION_DISMISS_FOREGROUND_UI ->
                dismiss(intent?.getStringExtra(IncomingCallServiceKt.EXTRA_CALL_DISMISS_REASON).orEmpty())
            IncomingCallServiceKt.ACTION_RESUME -> startActivity(AndroidLocalNotificationRenderer.appIntent(this))
            else -> {
                val session = NativeIncomingCallSession.fromIntent(intent) ?: return START_NOT_STICKY
                when (action) {
                    IncomingCallServiceKt.ACTION_START_INCOMING -> startIncoming(session)
                    IncomingCallServiceKt.ACTION_OPEN_INCOMING_UI,
                    IncomingCallServiceKt.ACTION_REFRESH_INCOMING_UI -> showIncomingUi(session)
                    else -> dispatchAction(this, session, action, "notification")
                }
            }
        }
        return START_NOT_STICKY
    }

    private fun startIncoming(session: NativeIncomingCallSession) {
        val registry = SelfManagedCallRegistry.INSTANCE
        // A ringing call that another call replaces is ended, so its connection does not linger.
        if (registry.hasDifferentSession(session)) {
            registry.requestDisconnect(DisconnectCause.MISSED, "replaced")
        }
        registry.beginSession(session)
        IncomingCallRingtonePlayer.INSTANCE.start(this)
        showIncomingUi(session)
        SelfManagedTelecomManager.INSTANCE.reportIncomingCall(this, session)
    }

    private fun showIncomingUi(session: NativeIncomingCallSession) {
        val notification = NotificationCompat.Builder(this, GARTETO_CHANNEL_ID_CALL_INCOMING)
            .setSmallIcon(R.drawable.ic_stat_garteto)
            .setContentTitle(session.title)
            .setContentText(session.body)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    session.notificationId,
                    AndroidLocalNotificationRenderer.appIntent(this).putExtra(EXTRA_NOTIFY_PAYLOAD, session.payload),
                    PENDING_FLAGS,
                )
            )
            .setCustomContentView(
                AndroidLocalNotificationRenderer.callActionsView(
                    this,
                    session.title,
                    session.body,
                    "拒绝",
                    actionIntent(session, IncomingCallServiceKt.ACTION_DECLINE),
                    "接听",
                    actionIntent(session, IncomingCallServiceKt.ACTION_ACCEPT),
                )
            )
            .build()
        startForeground(session.notificationId, notification)
    }

    private fun actionIntent(session: NativeIncomingCallSession, action: String): PendingIntent =
        PendingIntent.getService(
            this,
            session.notificationId,
            callIntent(this, action, session),
            PENDING_FLAGS,
        )

    private fun dismiss(reason: String) {
        val registry = SelfManagedCallRegistry.INSTANCE
        val notificationId = registry.currentSession()?.notificationId ?: 0
        registry.clearAll()
        clearCallAlertState(this, reason, notificationId)
        stopSelf()
    }

    companion object {
        private const val PENDING_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        private fun callIntent(context: Context, action: String, session: NativeIncomingCallSession): Intent =
            IncomingCallServiceKt.putCallExtras(Intent(context, IncomingCallService::class.java).setAction(action), session)

        /**
         * Takes a call push off the ordinary notification path: false when the payload holds no
         * call, or an event of a call other than the one the stack holds.
         */
        fun tryHandleBackgroundCallEvent(
            context: Context,
            id: Int,
            channelId: String,
            payload: String,
            title: String?,
            body: String?,
        ): Boolean {
            val session = NativeIncomingCallSession.fromPayload(id, channelId, payload, title, body) ?: return false
            val registry = SelfManagedCallRegistry.INSTANCE
            when {
                session.route == "incoming" -> {
                    val intent = callIntent(context, IncomingCallServiceKt.ACTION_START_INCOMING, session)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent)
                    } else {
                        context.startService(intent)
                    }
                }
                registry.hasDifferentSession(session) -> return false
                session.route == "live" -> {
                    registry.requestActivate("push_live")
                    IncomingCallRingtonePlayer.INSTANCE.stop()
                }
                else -> {
                    registry.requestDisconnect(DisconnectCause.REMOTE, "push_result")
                    stopStack(context, "push_result")
                }
            }
            return true
        }

        /**
         * Accept, decline and hang up act on the call here; the other actions go to the service.
         */
        internal fun dispatchAction(
            context: Context,
            session: NativeIncomingCallSession,
            action: String,
            source: String,
        ) {
            Log.i(IncomingCallServiceKt.CALL_STACK_TAG, "dispatchAction action=$action source=$source key=${session.stableKey}")
            val key = when (action) {
                IncomingCallServiceKt.ACTION_ACCEPT -> "accept"
                IncomingCallServiceKt.ACTION_DECLINE -> "decline"
                IncomingCallServiceKt.ACTION_HANGUP -> "hangup"
                else -> {
                    context.startService(callIntent(context, action, session))
                    return
                }
            }
            val registry = SelfManagedCallRegistry.INSTANCE
            // An action of another call comes from a stale notification or connection, and must
            // not end the call the stack holds.
            if (registry.hasDifferentSession(session)) {
                Log.i(IncomingCallServiceKt.CALL_STACK_TAG, "ignore $key of other call key=${session.stableKey}")
                return
            }
            if (key == "accept") {
                registry.requestActivate(source)
            } else {
                registry.requestDisconnect(if (key == "decline") DisconnectCause.REJECTED else DisconnectCause.LOCAL, source)
            }
            clearCallAlertState(context, "$source:$key", session.notificationId)
            val envelope = JSONObject().put("action", key).put("payload", session.payload).toString()
            if (key == "accept") {
                // The call goes on in the app, which hands the envelope to Dart.
                context.stopService(Intent(context, IncomingCallService::class.java))
                context.startActivity(
                    AndroidLocalNotificationRenderer.appIntent(context).putExtra(EXTRA_NOTIFY_ACTION_ENVELOPE, envelope)
                )
            } else {
                if (!NotifyMethodBridge.INSTANCE.dispatchNativeActionEnvelope(envelope)) {
                    NotifyPayloadStore.append(context, NotifyPayloadStore.KEY_ACTIONS, envelope)
                }
                stopStack(context, "$source:$key")
            }
        }

        fun stopStack(context: Context, reason: String) {
            context.startService(
                Intent(context, IncomingCallService::class.java)
                    .setAction(IncomingCallServiceKt.ACTION_DISMISS_FOREGROUND_UI)
                    .putExtra(IncomingCallServiceKt.EXTRA_CALL_DISMISS_REASON, reason)
            )
        }
    }
}
