package com.lanlatec.employee

import android.content.Context

/**
 * Forwards FCM push payloads and tokens to the native Twilio Voice layer.
 */
object VoicePushHook {
  /**
   * Empty payloads are dropped by handlePushPayload before reaching the SDK.
   */
  fun handleRemoteMessage(context: Context, data: Map<String, String>) {
    StaffVoiceManager.handlePushPayload(context, data)
  }

  fun registerFcmToken(fcmToken: String) {
    StaffVoiceManager.registerPushToken(fcmToken)
  }
}
