/*
 * Keeps one staff session's Twilio Voice state and delivers incoming call invites to the Voice
 * SDK, from push payloads or from server polling. startSession stores the base URL and cookie,
 * then fetches a Voice token on a single background thread. A successful fetch stores the token,
 * registers any pending FCM token and starts a main-thread loop that polls for invites every 2500
 * ms. Polled invites go through the same handler as push data, which holds the invite and shows
 * the incoming-call screen. attach must be called before polling, or no invite request is made.
 */
package com.lanlatec.employee

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.twilio.voice.Call
import com.twilio.voice.CallException
import com.twilio.voice.CallInvite
import com.twilio.voice.CancelledCallInvite
import com.twilio.voice.MessageListener
import com.twilio.voice.RegistrationException
import com.twilio.voice.RegistrationListener
import com.twilio.voice.Voice
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Holds the Twilio access token, current pending CallInvite, and active Call.
 */
object StaffVoiceManager {

  private const val TAG = "StaffVoice"

  /**
   * Null until a token fetch returns both a non-blank token and a non-blank identity.
   */
  @Volatile var accessToken: String? = null
    private set
  @Volatile var callInvite: CallInvite? = null
    private set
  @Volatile var activeCall: Call? = null
    private set
  @Volatile var identity: String? = null
    private set

  /**
   * The single-thread executor runs network requests one at a time off the main thread, while the
   * handler runs the poll loop on the main looper.
   */
  private val io: ExecutorService = Executors.newSingleThreadExecutor()
  private val ui: Handler = Handler(Looper.getMainLooper())

  private var baseUrl: String = "https://staff.example"
  private var cookie: String? = null
  /**
   * Stops a second poll loop from starting, and stopSession clears it so a queued tick exits.
   */
  private val polling = AtomicBoolean(false)
  private var pollTick: Runnable? = null
  @Volatile private var appContext: Context? = null
  private var pendingFcmToken: String? = null

  /** Stores the session and fetches a Voice token when a cookie is present. */
  fun startSession(baseUrl: String, cookie: String?) {
    // A base URL ending in '/' loses it, so appending "/api/v1/..." never gives a double slash.
    this.baseUrl = baseUrl.trimEnd('/')
    this.cookie = cookie
    // A null or blank cookie stores the session but fetches no token and starts no polling.
    if (cookie.isNullOrBlank()) return
    fetchTokenAndArm()
  }

  fun stopSession() {
    polling.set(false)
    pollTick?.let { ui.removeCallbacks(it) }
    pollTick = null
    accessToken = null
    identity = null
    callInvite = null
    // A held invite is dropped without rejecting it, and only the active call is disconnected.
    hangup()
  }

  /** Routes a push payload to the Twilio Voice SDK. */
  fun handlePushPayload(context: Context, data: Map<String, String>) {
    if (data.isEmpty()) return
    Voice.handleMessage(
      context.applicationContext,
      HashMap(data),
      object : MessageListener {
        override fun onCallInvite(invite: CallInvite) {
          callInvite = invite
          IncomingCallActivity.show(context.applicationContext, invite)
        }

        override fun onCancelledCallInvite(
          cancelledCallInvite: CancelledCallInvite,
          callException: CallException?
        ) {
          // Only a cancel for the held invite clears it and closes its screen, so a newer invite survives.
          if (callInvite?.callSid == cancelledCallInvite.callSid) {
            callInvite = null
            IncomingCallActivity.dismiss(context.applicationContext)
          }
        }
      }
    )
  }

  /** Registers the FCM token with Twilio; kept pending until an access token exists. */
  fun registerPushToken(fcmToken: String) {
    // The token is stored before the check, so a later successful token fetch can register it.
    pendingFcmToken = fcmToken
    val tok = accessToken ?: return
    Voice.register(tok, Voice.RegistrationChannel.FCM, fcmToken,
      object : RegistrationListener {
        override fun onRegistered(accessToken: String, fcmToken: String) {
          Log.i(TAG, "voice push hook registered")
        }
        override fun onError(
          error: RegistrationException,
          accessToken: String,
          fcmToken: String
        ) {
          // A failed registration is only logged, and polling can still deliver invites.
          Log.w(TAG, "voice push hook not registered (ok for v1 foreground)")
        }
      })
  }

  fun accept(context: Context, listener: Call.Listener) {
    val invite = callInvite ?: return
    // The invite is cleared after accepting, so a second accept call does nothing.
    activeCall = invite.accept(context, listener)
    callInvite = null
  }

  fun reject(context: Context) {
    callInvite?.reject(context)
    callInvite = null
  }

  fun hangup() {
    activeCall?.disconnect()
    activeCall = null
  }

  // --- private ---

  private fun fetchTokenAndArm() {
    val root = baseUrl
    val ck = cookie ?: return
    io.execute {
      try {
        val conn = URL("$root/api/v1/me/voice-token").openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.setRequestProperty("Cookie", ck)
        conn.connectTimeout = 6000
        conn.readTimeout = 6000
        val code = conn.responseCode
        // A non-2xx reply leaves the token unset, so no polling starts.
        if (code !in 200..299) { conn.errorStream?.close(); return@execute }
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(body)
        val tok = json.optString("token")
        val id = json.optString("identity")
        // optString returns an empty string for missing keys, so a reply without either field is
        // ignored.
        if (tok.isBlank() || id.isBlank()) return@execute
        accessToken = tok
        identity = id
        // Register any pending FCM token now that the Voice token exists.
        pendingFcmToken?.let { registerPushToken(it) }
        ui.post { startPolling() }
      } catch (e: Exception) {
        Log.w(TAG, "voice token fetch failed", e)
      }
    }
  }

  private fun startPolling() {
    // Only the first call after a stop starts the loop, so repeated token fetches never run loops
    // side by side.
    if (!polling.compareAndSet(false, true)) return
    val tick = object : Runnable {
      override fun run() {
        if (!polling.get()) return
        pollInvite()
        // Each tick only queues a request on the executor and then reschedules itself, so the main
        // thread does not wait on the network.
        ui.postDelayed(this, 2500)
      }
    }
    pollTick = tick
    ui.post(tick)
  }

  private fun pollInvite() {
    val root = baseUrl
    val ck = cookie ?: return
    // Without attach, every tick returns here and sends no request.
    val ctx = appContext ?: return
    io.execute {
      try {
        val conn = URL("$root/api/v1/me/voice-invite").openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.setRequestProperty("Cookie", ck)
        conn.connectTimeout = 4000
        conn.readTimeout = 4000
        if (conn.responseCode !in 200..299) { conn.errorStream?.close(); return@execute }
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(body)
        // A reply with no "invite" object means nothing is pending.
        val invite = json.optJSONObject("invite") ?: return@execute
        val map = mutableMapOf<String, String>()
        val keys = invite.keys()
        while (keys.hasNext()) {
          val k = keys.next()
          // Each value becomes a string, so the map has the same shape as a push payload, for
          // example 1 becomes "1".
          map[k] = invite.optString(k)
        }
        if (map.isNotEmpty()) handlePushPayload(ctx, map)
      } catch (ignored: Exception) {
      }
    }
  }

  fun attach(context: Context) {
    // Keeps the application context rather than the caller's context.
    appContext = context.applicationContext
  }
}
