/*
 * Stand-in for the Twilio Voice SDK (com.twilio:voice-android): the app compiles against the real
 * one, which needs a native library and Twilio's cloud. As a test source it replaces it under
 * Robolectric, with only the members the app calls (the listeners' other methods it never calls).
 */
package com.twilio.voice

import android.content.Context

object Voice {
    enum class RegistrationChannel { FCM }

    @JvmStatic
    fun handleMessage(context: Context, data: Map<String, String>, listener: MessageListener): Boolean {
        val sid = data["twi_call_sid"] ?: return false
        when (data["twi_message_type"]) {
            "twilio.voice.call" -> listener.onCallInvite(CallInvite(sid))
            "twilio.voice.cancel" -> listener.onCancelledCallInvite(CancelledCallInvite(sid), null)
            else -> return false
        }
        return true
    }

    @JvmStatic
    fun register(accessToken: String, channel: RegistrationChannel, registrationToken: String, listener: RegistrationListener) {
        listener.onRegistered(accessToken, registrationToken)
    }
}

class CallInvite(val callSid: String) {
    fun accept(context: Context, listener: Call.Listener): Call =
        Call(listener).also { listener.onConnected(it) }

    fun reject(context: Context) {}
}

class CancelledCallInvite(val callSid: String)

class Call(private val listener: Listener) {
    fun disconnect() {
        listener.onDisconnected(this, null)
    }

    enum class CallQualityWarning

    interface Listener {
        fun onConnected(call: Call)
        fun onDisconnected(call: Call, error: CallException?)
    }
}

class CallException : Exception()

class RegistrationException : Exception()

interface MessageListener {
    fun onCallInvite(callInvite: CallInvite)
    fun onCancelledCallInvite(cancelledCallInvite: CancelledCallInvite, callException: CallException?)
}

interface RegistrationListener {
    fun onRegistered(accessToken: String, fcmToken: String)
}
