/*
 * Bridges the Aliyun cloud push SDK to a Flutter MethodChannel on Android. Each incoming
 * notification, opened notification or data message becomes a JSON envelope built by
 * appendMessage. That envelope is saved through AliyunPushStore under the "messages" or
 * "opened_messages" key and then posted to Dart on the main thread. Data messages may carry a
 * prefixed URL-safe Base64 JSON payload, which is decoded to choose a title and body and, while
 * the host activity is not in the foreground, shown as a local notification. Registration needs
 * ensureInitialized to have stored a non-blank app key and secret first, and these live in
 * volatile fields shared across threads.
 */
package com.garteto.garteto_mobile

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.alibaba.sdk.android.ams.common.logger.AmsLogger
import com.alibaba.sdk.android.push.CloudPushService
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushInitConfig
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.garteto.garteto_mobile.AliyunPushStore.INSTANCE as AliyunPushStore
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

object AliyunPushBridge {
  private const val TAG = "garteto_aliyun_push"
  /**
   * Data-message bodies that start with this marker are decoded by decodeStructuredMessage as
   * Base64 JSON; any other body is kept as plain text.
   */
  private const val STRUCTURED_MESSAGE_PREFIX = "GARTETO_ALIYUN_MESSAGE_V1:"

  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * attemptRegister drives this object through begin, needsInitialization, initialized, succeeded
   * and failed, and syncDeviceId only queries the SDK once needsInitialization reports false.
   */
  private val registrationState = AliyunPushRegistrationState()

  /**
   * Null until attachMethodChannel runs; while it is null, dispatchNativeEvent drops events, but
   * appendMessage has already saved them, so they can still be drained later.
   */
  @Volatile
  private var methodChannel: MethodChannel? = null

  @Volatile
  private var configuredAppKey: String = ""

  @Volatile
  private var configuredAppSecret: String = ""

  /**
   * Three states: null means the host has never reported, and isAppInForeground treats null as
   * background.
   */
  @Volatile
  private var hostActivityForeground: Boolean? = null

  fun attachMethodChannel(channel: MethodChannel) {
    methodChannel = channel
  }

  /**
   * Returns true whenever the app is in the background. In the foreground, the per-message
   * foreground_show value wins, then the stored local policy, then true. Example: in the
   * foreground with foreground_show "0" it returns false; with no flag and no stored policy it
   * returns true.
   */
  fun shouldShowSystemNotificationNow(
    context: Context,
    extraMap: Map<String, String>?,
  ): Boolean {
    val appInForeground = isAppInForeground(context.applicationContext)
    val foregroundShowRaw = extraMap?.get("foreground_show")
    val localForegroundPolicy =
      AliyunPushStore.getForegroundSystemNotificationEnabled(context.applicationContext)
    // parseBoolean gives null only for a missing or blank value, so the chain falls through only
    // then; an unknown value such as "maybe" parses as false and does not fall back.
    val foregroundShow =
      parseBoolean(foregroundShowRaw)
        ?: localForegroundPolicy
        ?: true
    Log.i(
      TAG,
      "showNotificationNow appForeground=$appInForeground foregroundShowRaw=$foregroundShowRaw localForegroundPolicy=$localForegroundPolicy foregroundShow=$foregroundShow deliveryId=${extraMap?.get("delivery_id").orEmpty()}",
    )
    if (!appInForeground) {
      return true
    }
    if (!foregroundShow) {
      Log.i(
        TAG,
        "suppress foreground system notification deliveryId=${extraMap?.get("delivery_id").orEmpty()}",
      )
    }
    return foregroundShow
  }

  fun handleNotification(
    context: Context,
    title: String?,
    summary: String?,
    extraMap: Map<String, String>?,
  ) {
    appendMessage(context.applicationContext, "messages", title, summary, extraMap.orEmpty())
  }

  /**
   * The SDK extras are copied first, so openType (always added) and the non-blank openActivity and
   * openUrl overwrite any extras with the same names.
   */
  fun handleNotificationReceivedInApp(
    context: Context,
    title: String?,
    summary: String?,
    extraMap: Map<String, String>?,
    openType: Int,
    openActivity: String?,
    openUrl: String?,
  ) {
    val mergedExtraMap = linkedMapOf<String, Any?>()
    extraMap?.forEach { (key, value) ->
      mergedExtraMap[key] = value
    }
    mergedExtraMap["openType"] = openType
    if (!openActivity.isNullOrBlank()) {
      mergedExtraMap["openActivity"] = openActivity
    }
    if (!openUrl.isNullOrBlank()) {
      mergedExtraMap["openUrl"] = openUrl
    }
    appendMessage(context.applicationContext, "messages", title, summary, mergedExtraMap)
  }

  fun handlePopupNotificationOpened(
    context: Context,
    title: String?,
    summary: String?,
    extraMap: Map<String, String>?,
  ) {
    // Opened notifications go to the opened queue, and summary is also passed as content.
    appendMessage(
      context.applicationContext,
      "opened_messages",
      title,
      summary,
      extraMap.orEmpty(),
      content = summary,
    )
  }

  fun handleNotificationOpened(
    context: Context,
    title: String?,
    summary: String?,
    extra: String?,
  ) {
    // extra is a raw JSON string; parseExtraMap turns it into a map, or wraps text it cannot parse
    // under the key extraMap.
    appendMessage(
      context.applicationContext,
      "opened_messages",
      title,
      summary,
      parseExtraMap(extra),
      content = summary,
    )
  }

  /**
   * Builds extras from appId and traceInfo, then overlays any decoded structured fields, which may
   * overwrite them. It then resolves a display title and body, tries a local notification only in
   * the background, and finally queues the envelope.
   */
  fun handleDataMessage(
    context: Context,
    title: String?,
    body: String?,
    messageId: String?,
    appId: String?,
    traceInfo: String?,
  ) {
    val applicationContext = context.applicationContext
    val translatedExtraMap = linkedMapOf<String, Any?>()
    if (!appId.isNullOrBlank()) {
      translatedExtraMap["app_id"] = appId
    }
    if (!traceInfo.isNullOrBlank()) {
      translatedExtraMap["trace_info"] = traceInfo
    }
    val structured = decodeStructuredMessage(body)
    structured?.data?.forEach { (key, value) ->
      translatedExtraMap[key] = value
    }
    // Uses the decoded map when present; otherwise it uses the extras map, which then holds at
    // most app_id and trace_info.
    val resolvedTitle = resolveNotificationTitle(title, structured?.data ?: translatedExtraMap)
    val resolvedBody = resolveNotificationBody(body, structured?.data ?: translatedExtraMap)
    // Short-circuits, so nothing is rendered in the foreground. When rendering succeeds, the flag
    // below goes into the envelope's data so consumers can tell a notification was already shown.
    if (!isAppInForeground(applicationContext) &&
      renderBackgroundLocalNotification(
        applicationContext,
        messageId,
        resolvedTitle,
        resolvedBody,
        translatedExtraMap,
      )
    ) {
      translatedExtraMap["native_local_notification_rendered"] = true
    }
    // content gets the raw body only for unstructured messages, so the encoded Base64 text never
    // ends up in the envelope.
    appendMessage(
      applicationContext,
      "messages",
      resolvedTitle,
      resolvedBody,
      translatedExtraMap,
      messageId = messageId,
      content = if (structured == null) body else null,
    )
  }

  /**
   * Blank arguments keep the values already configured, so getToken can pass nulls to retry
   * registration with the stored key and secret.
   */
  fun ensureInitialized(context: Context, appKey: String?, appSecret: String?) {
    if (!appKey.isNullOrBlank()) {
      configuredAppKey = appKey.trim()
    }
    if (!appSecret.isNullOrBlank()) {
      configuredAppSecret = appSecret.trim()
    }
    attemptRegister(context.applicationContext)
  }

  /**
   * First starts a registration attempt, then prefers the live SDK device id, which also refreshes
   * the store, and falls back to the stored token.
   */
  fun getToken(context: Context): String? {
    ensureInitialized(context, null, null)
    return syncDeviceId(context.applicationContext) ?: AliyunPushStore.getToken(context.applicationContext)
  }

  fun getNotificationEnabled(context: Context): Boolean {
    return NotificationManagerCompat.from(context.applicationContext).areNotificationsEnabled()
  }

  /**
   * Reports whether the key and secret are set without their values; the device id is shortened by
   * redactToken.
   */
  fun getTokenDiagnostics(context: Context): Map<String, Any?> {
    val tokenRaw = AliyunPushStore.getToken(context.applicationContext)
    return mapOf(
      "appKeyConfigured" to configuredAppKey.isNotEmpty(),
      "appSecretConfigured" to configuredAppSecret.isNotEmpty(),
      "hasDeviceId" to !tokenRaw.isNullOrEmpty(),
      "deviceIdPreview" to redactToken(tokenRaw),
      "notificationEnabled" to getNotificationEnabled(context.applicationContext),
      "lastErrorCode" to AliyunPushStore.getLastErrorCode(context.applicationContext),
      "lastErrorMessage" to AliyunPushStore.getLastErrorMessage(context.applicationContext),
    )
  }

  /**
   * Both drain methods read the same queue names that appendMessage writes to.
   */
  fun drainMessages(context: Context): List<String> {
    return AliyunPushStore.drain(context.applicationContext, "messages")
  }

  fun drainOpenedMessages(context: Context): List<String> {
    return AliyunPushStore.drain(context.applicationContext, "opened_messages")
  }

  /**
   * Takes only the first entry of the opened queue and leaves later entries for
   * drainOpenedMessages.
   */
  fun popInitialMessage(context: Context): String? {
    return AliyunPushStore.popFirst(context.applicationContext, "opened_messages")
  }

  fun setForegroundSystemNotificationEnabled(context: Context, enabled: Boolean) {
    AliyunPushStore.setForegroundSystemNotificationEnabled(context.applicationContext, enabled)
  }

  fun setHostActivityForeground(isForeground: Boolean) {
    hostActivityForeground = isForeground
  }

  /**
   * Records a reason through setLastError and returns early if the application context or the
   * credentials are missing. Otherwise it asks registrationState whether an attempt may start now.
   */
  private fun attemptRegister(context: Context) {
    val application = context.applicationContext as? Application
    if (application == null) {
      AliyunPushStore.setLastError(context, "context_invalid", "application context unavailable")
      return
    }
    if (configuredAppKey.isBlank() || configuredAppSecret.isBlank()) {
      Log.w(TAG, "Aliyun config missing: appKey/appSecret is empty")
      AliyunPushStore.setLastError(
        context,
        "config_missing",
        "Aliyun appKey/appSecret is empty",
      )
      return
    }
    // A monotonic clock, so wall-clock changes do not affect the timestamps passed to
    // registrationState.
    val now = SystemClock.elapsedRealtime()
    if (!registrationState.begin(now)) {
      return
    }

    try {
      AmsLogger.log_level = 0
      // Init runs only while registrationState says it is needed, and initialized() is recorded
      // only after init returns without throwing.
      if (registrationState.needsInitialization()) {
        PushServiceFactory.init(
          PushInitConfig.Builder()
            .application(application)
            .appKey(configuredAppKey)
            .appSecret(configuredAppSecret)
            .build(),
        )
        registrationState.initialized()
      }
      val pushService: CloudPushService = PushServiceFactory.getCloudPushService()
      pushService.setLogLevel(0)
      // register reports back through this callback. On success it clears the stored error and
      // pulls the device id, which emits onToken if the id changed. On failure, blank codes and
      // messages are replaced with defaults before being stored.
      pushService.register(context, object : CommonCallback {
        override fun onSuccess(response: String?) {
          registrationState.succeeded()
          AliyunPushStore.clearLastError(context)
          syncDeviceId(context)
        }

        override fun onFailed(errorCode: String?, errorMessage: String?) {
          val normalizedCode = errorCode.orEmpty().trim().ifBlank { "register_failed" }
          val normalizedMessage = errorMessage.orEmpty().trim().ifBlank { "Aliyun register failed" }
          AliyunPushStore.setLastError(context, normalizedCode, normalizedMessage)
        }
      })
    } catch (throwable: Throwable) {
      registrationState.failed(SystemClock.elapsedRealtime())
      Log.e(TAG, "register failed: ${throwable.message}")
      AliyunPushStore.setLastError(
        context,
        "register_failed",
        throwable.message ?: throwable.javaClass.simpleName,
      )
    }
  }

  /**
   * Before initialisation the SDK is not queried and the stored token is returned. After it, a
   * non-empty device id that differs from the stored one is saved and sent to Dart as onToken. An
   * empty id or a thrown error falls back to the stored token, and the error is also recorded.
   */
  private fun syncDeviceId(context: Context): String? {
    if (registrationState.needsInitialization()) {
      return AliyunPushStore.getToken(context)
    }
    return try {
      val token = PushServiceFactory.getCloudPushService().deviceId?.trim().orEmpty()
      if (token.isNotEmpty()) {
        if (token != AliyunPushStore.getToken(context)) {
          AliyunPushStore.setToken(context, token)
          dispatchNativeEvent("onToken", token)
        }
      }
      token.ifEmpty { AliyunPushStore.getToken(context) }
    } catch (throwable: Throwable) {
      AliyunPushStore.setLastError(
        context,
        "get_device_id_failed",
        throwable.message ?: throwable.javaClass.simpleName,
      )
      AliyunPushStore.getToken(context)
    }
  }

  /**
   * Extras go into data first, so the title, summary and content arguments are added only when
   * data lacks those keys. messageId falls back to data's message_id, then delivery_id, then an
   * empty string. Example: messageId null with data {delivery_id: 42} gives "42", because
   * optString converts numbers.
   */
  private fun appendMessage(
    context: Context,
    channel: String,
    title: String?,
    summary: String?,
    extraMap: Map<String, Any?>,
    messageId: String? = null,
    content: String? = null,
  ) {
    val data = JSONObject()
    mergeMapIntoJson(data, extraMap)
    if (!title.isNullOrBlank() && !data.has("title")) {
      data.put("title", title)
    }
    if (!summary.isNullOrBlank() && !data.has("body")) {
      data.put("body", summary)
    }
    if (!content.isNullOrBlank() && !data.has("content")) {
      data.put("content", content)
    }
    val resolvedMessageId = messageId?.trim().orEmpty().ifBlank {
      data.optString("message_id").takeIf { it.isNotBlank() }
        ?: data.optString("delivery_id").takeIf { it.isNotBlank() }
        ?: ""
    }

    // notification holds only the argument title and summary, never the values taken from data.
    val notification = JSONObject()
    if (!title.isNullOrBlank()) {
      notification.put("title", title)
    }
    if (!summary.isNullOrBlank()) {
      notification.put("body", summary)
    }

    val envelope = JSONObject()
    envelope.put("messageId", resolvedMessageId)
    // Local time of queuing on the device.
    envelope.put("sentAtMs", System.currentTimeMillis())
    envelope.put("data", data)
    envelope.put("notification", notification)
    if (!title.isNullOrBlank()) {
      envelope.put("title", title)
    }
    if (!summary.isNullOrBlank()) {
      envelope.put("summary", summary)
    }
    if (!content.isNullOrBlank()) {
      envelope.put("content", content)
    }

    val raw = envelope.toString()
    // Saved before dispatch, so the message can still be drained when no channel is attached or
    // the Dart call fails.
    AliyunPushStore.append(context, channel, raw)
    dispatchEnvelope(channel, raw)
  }

  /**
   * Channel names other than the two queues dispatch nothing.
   */
  private fun dispatchEnvelope(channel: String, raw: String) {
    if (raw.isBlank()) {
      return
    }
    when (channel) {
      "messages" -> dispatchNativeEvent("onMessage", raw)
      "opened_messages" -> dispatchNativeEvent("onMessageOpenedApp", raw)
    }
  }

  /**
   * The channel is captured when the event is posted, and the call is made on the main looper, the
   * thread Flutter platform channels expect.
   */
  private fun dispatchNativeEvent(method: String, args: Any?) {
    val channel = methodChannel ?: return
    mainHandler.post(DispatchTask(channel, method, args))
  }

  /**
   * No result callback is passed, and exceptions are logged instead of rethrown, so a failed call
   * does not escape the posted task.
   */
  private fun invokeMethodChannel(channel: MethodChannel, method: String, args: Any?) {
    try {
      channel.invokeMethod(method, args, null)
    } catch (error: Exception) {
      Log.w(TAG, "dispatch $method failed: ${error.message}")
    }
  }

  /**
   * Null values are skipped and strings are trimmed. Blank strings are dropped, so they neither
   * appear in data nor block the title and body fallbacks in appendMessage. Non-string values such
   * as the openType int are stored as they are.
   */
  private fun mergeMapIntoJson(data: JSONObject, extraMap: Map<String, Any?>) {
    extraMap.forEach { (key, value) ->
      if (value == null) {
        return@forEach
      }
      when (value) {
        is String -> {
          val normalized = value.trim()
          if (normalized.isNotEmpty()) {
            data.put(key, normalized)
          }
        }
        else -> data.put(key, value)
      }
    }
  }

  /**
   * Text that is not JSON, such as "a=b", becomes {extraMap: "a=b"} instead of being lost; a blank
   * input gives an empty map.
   */
  private fun parseExtraMap(extra: String?): Map<String, Any?> {
    val raw = extra?.trim().orEmpty()
    if (raw.isEmpty()) {
      return emptyMap()
    }
    return try {
      val json = JSONObject(raw)
      linkedMapOf<String, Any?>().also { out ->
        json.keys().asSequence().forEach { key ->
          out[key] = json.opt(key)
        }
      }
    } catch (_: Exception) {
      mapOf("extraMap" to raw)
    }
  }

  /**
   * Returns the last value passed to setHostActivityForeground, or false if none has been set.
   */
  private fun isAppInForeground(context: Context): Boolean {
    return hostActivityForeground ?: false
  }

  private fun decodeStructuredMessage(body: String?): AliyunStructuredMessage? {
    val raw = body?.trim().orEmpty()
    if (
      raw.isEmpty() ||
      !raw.startsWith(STRUCTURED_MESSAGE_PREFIX)
    ) {
      return null
    }
    val envelope = raw.removePrefix(STRUCTURED_MESSAGE_PREFIX)
    if (envelope.isBlank()) {
      return null
    }

    // Restore the padding that the URL-safe Base64 sender strips.
    val remainder = envelope.length % 4
    val payload =
      when (remainder) {
        2 -> "$envelope=="
        3 -> "$envelope="
        else -> envelope
      }

    // Any failure in Base64, UTF-8 or JSON parsing is logged and yields null, so handleDataMessage
    // then treats the body as plain text.
    return try {
      val decodedBytes =
        Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP)
      val decodedJson = String(decodedBytes, Charsets.UTF_8)
      val json = JSONObject(decodedJson)
      val envelopeMap = linkedMapOf<String, Any?>()
      json.keys().asSequence().forEach { key ->
        envelopeMap[key] = json.opt(key)
      }
      AliyunStructuredMessage(
        stringValue(envelopeMap["title"]),
        stringValue(envelopeMap["body"]),
        envelopeMap,
      )
    } catch (error: Exception) {
      Log.e(TAG, "decode structured payload failed: ${error.message}")
      null
    }
  }

  /**
   * Order: channel_name for mention events, author_name for chat events, then data title, then the
   * trimmed push title, then a fixed string that differs for remind events. Example: event_type
   * chat with author_name "A" and title "T" returns "A".
   */
  private fun resolveNotificationTitle(
    pushTitle: String?,
    data: Map<String, Any?>,
  ): String {
    val eventType = stringValue(data["event_type"])
    val channelName = stringValue(data["channel_name"])
    val authorName = stringValue(data["author_name"])

    if (eventType == "mention" && !channelName.isNullOrBlank()) {
      return channelName
    }
    if (eventType == "chat" && !authorName.isNullOrBlank()) {
      return authorName
    }

    return stringValue(data["title"])
      ?: pushTitle?.trim()?.takeIf { it.isNotEmpty() }
      ?: if (eventType == "remind") "催促提醒" else "新消息"
  }

  /**
   * Order: data body, then a voice placeholder, then the trimmed push body, then
   * "ref_model#ref_id", otherwise an empty string. Example: is_voice "true" with
   * voice_duration_seconds 75 gives a voice label containing "1:15"; a duration of 0 or missing
   * gives the label without time.
   */
  private fun resolveNotificationBody(
    pushBody: String?,
    data: Map<String, Any?>,
  ): String {
    val bodyText = stringValue(data["body"])
    if (!bodyText.isNullOrBlank()) {
      return bodyText
    }

    if (parseBoolean(stringValue(data["is_voice"])) == true) {
      val voiceDurationSeconds = intValue(data["voice_duration_seconds"]) ?: 0
      return if (voiceDurationSeconds > 0) {
        "[语音：${formatVoiceDuration(voiceDurationSeconds)}]"
      } else {
        "[语音]"
      }
    }

    val fallbackBody = pushBody?.trim().orEmpty()
    if (fallbackBody.isNotEmpty()) {
      return fallbackBody
    }

    val refModel = stringValue(data["ref_model"])
    val refId = intValue(data["ref_id"]) ?: 0
    return if (!refModel.isNullOrBlank() && refId > 0) {
      "$refModel#$refId"
    } else {
      ""
    }
  }

  /**
   * Accepts any type through toString; a null or whitespace-only value returns null, so callers
   * can chain with ?:.
   */
  private fun stringValue(value: Any?): String? {
    return value?.toString()?.trim().takeIf { !it.isNullOrEmpty() }
  }

  /**
   * Other numbers are truncated, so 3.9 gives 3; strings that do not parse, such as "12a", give
   * null.
   */
  private fun intValue(value: Any?): Int? {
    return when (value) {
      is Int -> value
      is Number -> value.toInt()
      is String -> value.trim().toIntOrNull()
      else -> null
    }
  }

  /**
   * Case-insensitive: only 1, true, yes and on are true, any other non-blank text is false, and
   * blank or null is null.
   */
  private fun parseBoolean(value: String?): Boolean? {
    val normalized = value?.trim()?.lowercase().orEmpty()
    if (normalized.isEmpty()) {
      return null
    }
    return normalized == "1" || normalized == "true" || normalized == "yes" || normalized == "on"
  }

  /**
   * Examples: 3725 seconds gives "1:02:05"; 75 seconds gives "1:15".
   */
  private fun formatVoiceDuration(totalSeconds: Int): String {
    val safeSeconds = totalSeconds.coerceAtLeast(0)
    return if (safeSeconds >= 3600) {
      val hours = safeSeconds / 3600
      val minutes = (safeSeconds % 3600) / 60
      val seconds = safeSeconds % 60
      String.format("%d:%02d:%02d", hours, minutes, seconds)
    } else {
      val minutes = safeSeconds / 60
      val seconds = safeSeconds % 60
      String.format("%d:%02d", minutes, seconds)
    }
  }

  /**
   * Ids of 12 characters or fewer come back whole; longer ones keep six characters at each end, so
   * a 20-character id shows only its first and last six.
   */
  private fun redactToken(token: String?): String? {
    val value = token?.trim().orEmpty()
    if (value.isEmpty()) {
      return null
    }
    if (value.length <= 12) {
      return value
    }
    return "${value.take(6)}...${value.takeLast(6)}"
  }

  /**
   * Picks a channel from call_route first, then event_type. It then builds the payload and id and
   * lets IncomingCallService claim call events. Otherwise it shows a local notification unless
   * both title and body are blank. The return value tells handleDataMessage whether anything was
   * shown or handled.
   */
  private fun renderBackgroundLocalNotification(
    context: Context,
    messageId: String?,
    title: String?,
    body: String?,
    extraMap: Map<String, Any?>,
  ): Boolean {
    val resolvedTitle = resolveNotificationTitle(title, extraMap)
    val resolvedBody = resolveNotificationBody(body, extraMap)
    val eventType = stringValue(extraMap["event_type"])
    val callRoute = stringValue(extraMap["call_route"])
    val channelId =
      if (callRoute == "incoming") {
        "garteto_call_incoming_v2"
      } else if (callRoute == "live") {
        "garteto_call_ongoing_v2"
      } else if (eventType == "remind") {
        "garteto_remind_urgent"
      } else {
        "garteto_message_v2"
      }
    // Channels are ensured before either rendering path uses channelId.
    ensureGarteToNotificationChannels(context)
    val localPayload = buildLocalNotificationPayload(extraMap)
    val localNotificationId = resolveLocalNotificationId(
      messageId = messageId,
      extraMap = extraMap,
      eventType = eventType,
    )
    val deliveryId = intValue(extraMap["delivery_id"])
    Log.i(
      TAG,
      "renderBackgroundLocalNotification localId=$localNotificationId channelId=$channelId eventType=$eventType callRoute=$callRoute deliveryId=$deliveryId",
    )
    if (IncomingCallService.tryHandleBackgroundCallEvent(
        context,
        localNotificationId,
        channelId,
        localPayload,
        resolvedTitle,
        resolvedBody,
      )
    ) {
      return true
    }
    // Returning false leaves native_local_notification_rendered unset in handleDataMessage.
    if (resolvedTitle.isBlank() && resolvedBody.isBlank()) {
      return false
    }
    AndroidLocalNotificationRenderer.show(
      context,
      localNotificationId,
      channelId,
      resolvedTitle,
      resolvedBody,
      localPayload,
      channelId == "garteto_remind_urgent" || channelId == "garteto_call_incoming_v2",
    )
    return true
  }

  /**
   * Remind events with a positive delivery_id use it, so repeats of the same delivery reuse one
   * id. Otherwise the id is the message id hash, then delivery_id, then the clock. Masking clears
   * the sign bit so ids are never negative; for example, a hash of -5 becomes 2147483643.
   */
  private fun resolveLocalNotificationId(
    messageId: String?,
    extraMap: Map<String, Any?>,
    eventType: String?,
  ): Int {
    val deliveryId = intValue(extraMap["delivery_id"]) ?: 0
    if (eventType == "remind" && deliveryId > 0) {
      return deliveryId and 0x7FFFFFFF
    }
    val normalizedMessageId = messageId?.trim().orEmpty()
    if (normalizedMessageId.isNotEmpty()) {
      return normalizedMessageId.hashCode() and 0x7FFFFFFF
    }
    if (deliveryId > 0) {
      return deliveryId and 0x7FFFFFFF
    }
    // toInt keeps only the low 32 bits of the millisecond clock before masking.
    return System.currentTimeMillis().toInt() and 0x7FFFFFFF
  }

  /**
   * Flattens a fixed set of routing fields into JSON. Missing ints become 0, while missing strings
   * become null, which makes JSONObject.put remove the key, so absent string fields are left out.
   */
  private fun buildLocalNotificationPayload(
    extraMap: Map<String, Any?>,
  ): String {
    val payload = JSONObject()
    payload.put("delivery_id", intValue(extraMap["delivery_id"]) ?: 0)
    payload.put("event_type", stringValue(extraMap["event_type"]))
    payload.put("source_key", stringValue(extraMap["source_key"]))
    payload.put("notice_intent", stringValue(extraMap["notice_intent"]))
    payload.put("ref_model", stringValue(extraMap["ref_model"]))
    payload.put("ref_id", intValue(extraMap["ref_id"]) ?: 0)
    payload.put("channel_id", intValue(extraMap["channel_id"]) ?: 0)
    payload.put("channel_name", stringValue(extraMap["channel_name"]))
    payload.put("channel_type", stringValue(extraMap["channel_type"]))
    payload.put("message_id", intValue(extraMap["message_id"]) ?: 0)
    payload.put("enterprise_code", stringValue(extraMap["enterprise_code"]))
    payload.put("tenant_host", stringValue(extraMap["tenant_host"]))
    payload.put("route_title", resolveRouteTitle(extraMap))
    payload.put("title", stringValue(extraMap["title"]))
    payload.put("body", stringValue(extraMap["body"]))
    payload.put("author_name", stringValue(extraMap["author_name"]))
    payload.put("receiver_name", stringValue(extraMap["receiver_name"]))
    payload.put("call_event", stringValue(extraMap["call_event"]))
    payload.put("call_route", stringValue(extraMap["call_route"]))
    payload.put("call_mode", stringValue(extraMap["call_mode"]))
    payload.put("mode", stringValue(extraMap["mode"]))
    payload.put("caller_name", stringValue(extraMap["caller_name"]))
    payload.put("reason_code", stringValue(extraMap["reason_code"]))
    payload.put("session_id", intValue(extraMap["session_id"]) ?: 0)
    payload.put("call_id", intValue(extraMap["call_id"]) ?: 0)
    payload.put("host_partner_id", intValue(extraMap["host_partner_id"]) ?: 0)
    payload.put("started_at", stringValue(extraMap["started_at"]))
    payload.put("is_ai_agent_channel", stringValue(extraMap["is_ai_agent_channel"]))
    payload.put("is_resident_card_feed", stringValue(extraMap["is_resident_card_feed"]))
    payload.put("ai_session_id", intValue(extraMap["ai_session_id"]) ?: 0)
    payload.put("listening_note_id", intValue(extraMap["listening_note_id"]) ?: 0)
    Log.i(
      TAG,
      "buildLocalNotificationPayload channelId=${intValue(extraMap["channel_id"])} callRoute=${stringValue(extraMap["call_route"])} callMode=${stringValue(extraMap["call_mode"])} mode=${stringValue(extraMap["mode"])} sessionId=${intValue(extraMap["session_id"])}",
    )
    return payload.toString()
  }

  /**
   * An explicit route_title wins. For a chat event, the author name is used when channel_type is
   * chat, or when channel_type is blank and a receiver_name exists. Otherwise it falls back to
   * channel_name, then title.
   */
  private fun resolveRouteTitle(extraMap: Map<String, Any?>): String? {
    val explicit = stringValue(extraMap["route_title"])
    if (!explicit.isNullOrBlank()) {
      return explicit
    }
    val eventType = stringValue(extraMap["event_type"])
    val channelType = stringValue(extraMap["channel_type"])
    val authorName = stringValue(extraMap["author_name"])
    val receiverName = stringValue(extraMap["receiver_name"])
    if (eventType == "chat" && (channelType == "chat" || (channelType.isNullOrBlank() && !receiverName.isNullOrBlank())) && !authorName.isNullOrBlank()) {
      return authorName
    }
    return stringValue(extraMap["channel_name"]) ?: stringValue(extraMap["title"])
  }

  /**
   * Runnable posted to mainHandler, carrying the channel, method and args captured when the event
   * was dispatched.
   */
  private data class DispatchTask(
    private val channel: MethodChannel,
    private val method: String,
    private val args: Any?,
  ) : Runnable {
    override fun run() {
      invokeMethodChannel(channel, method, args)
    }
  }
}
