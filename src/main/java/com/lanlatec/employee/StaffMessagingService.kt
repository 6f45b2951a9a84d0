package com.lanlatec.employee

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * The app's FCM service: hands push payloads and new tokens to [VoicePushHook].
 */
class StaffMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        VoicePushHook.handleRemoteMessage(this, message.data)
    }

    override fun onNewToken(token: String) {
        VoicePushHook.registerFcmToken(token)
    }
}
