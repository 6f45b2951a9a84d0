package com.lanlatec.employee

import android.os.Bundle
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import kennel.KennelPortal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class VoiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val portal = KennelPortal(emptyList())

    @After
    fun end() {
        // Stops the singleton's session so a token or invite cannot leak into the next test.
        StaffVoiceManager.stopSession()
        portal.close()
    }

    /**
     * The type "call" becomes twilio.voice.call and "cancel" becomes twilio.voice.cancel.
     */
    private fun push(type: String, sid: String) = StaffVoiceManager.handlePushPayload(app,
        mapOf("twi_message_type" to "twilio.voice.$type", "twi_call_sid" to sid))

    /**
     * Takes the next started intent, checks that it names the expected call, and builds the call
     * screen from it.
     */
    private fun callScreen(sid: String): IncomingCallActivity {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(sid, intent.getStringExtra("call_sid"))
        return Robolectric.buildActivity(IncomingCallActivity::class.java, intent).setup().get()
    }

    @Test
    fun aPageLoadStartsTheVoiceSessionAndACallPlacedOnThePortalOpensTheCallScreen() {
        app.getSharedPreferences("lanlatec", 0).edit().putString("base_url", portal.base).commit()
        // The activity is created first, then the cookie is set and a call is placed, and only
        // then is onPageFinished fired by hand, so startSession sees the cookie.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        CookieManager.getInstance().setCookie(portal.base, portal.signIn("kim"))
        val sid = portal.placeCall("kim", "+15550104821")
        val web = main.get().findViewById<WebView>(R.id.web)
        shadowOf(web).webViewClient.onPageFinished(web, portal.base)

        // The token fetch and invite poll finish off the main thread, so the test waits until the
        // call screen has been started.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("kim", StaffVoiceManager.identity)
        callScreen(sid)
        // Destroying the main screen stops the session, which clears the access token.
        main.destroy()
        assertNull(StaffVoiceManager.accessToken)
    }

    @Test
    fun noCookieFetchesNoTokenAndARefusedTokenStartsNoPolling() {
        // A blank cookie must send no request; the second start, with a trailing-slash base,
        // reaches the portal with an unknown session and gets a 401.
        StaffVoiceManager.startSession(portal.base, " ")
        StaffVoiceManager.startSession(portal.base + "/", "session=unknown")
        waitUntil { portal.requests.isNotEmpty() }
        // The sleeps let background work run, and each idleFor moves the main looper 5 seconds
        // ahead, so any scheduled poll would have shown up as a second request.
        repeat(2) { Thread.sleep(200); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) }
        assertEquals(listOf("GET /api/v1/me/voice-token"), portal.requests)
        assertNull(StaffVoiceManager.accessToken)
    }

    @Test
    fun answerThenHangUpEndsTheCallAndDeclineRejectsTheInvite() {
        push("call", "CA1")
        val screen = callScreen("CA1")
        val hangUp = screen.findViewById<TextView>(R.id.btn_decline)
        screen.findViewById<TextView>(R.id.btn_answer).performClick()
        assertNotNull(StaffVoiceManager.activeCall)
        assertEquals(app.getString(R.string.hang_up), hangUp.text)
        hangUp.performClick()
        assertNull(StaffVoiceManager.activeCall)
        assertTrue(screen.isFinishing)

        push("call", "CA2")
        val next = callScreen("CA2")
        // Declining an unanswered invite rejects it and clears the held invite.
        next.findViewById<TextView>(R.id.btn_decline).performClick()
        assertNull(StaffVoiceManager.callInvite)
        assertTrue(next.isFinishing)
    }

    @Test
    fun aCancelledInviteClosesTheScreenAndACancelForAnotherCallKeepsTheHeldInvite() {
        push("call", "CA3")
        val screen = callScreen("CA3")
        push("cancel", "CA3")
        assertNull(StaffVoiceManager.callInvite)
        assertTrue(screen.isFinishing)

        push("call", "CA4")
        // A cancel for a different sid must leave CA4 in place.
        push("cancel", "CA9")
        assertEquals("CA4", StaffVoiceManager.callInvite?.callSid)
    }

    @Test
    fun aPushOpensTheCallScreenAndANewFcmTokenIsRegisteredOnceAVoiceTokenExists() {
        val service = Robolectric.setupService(StaffMessagingService::class.java)
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("twi_message_type", "twilio.voice.call"); putString("twi_call_sid", "CA5") }))
        callScreen("CA5")

        fun registered() = ShadowLog.getLogsForTag("StaffVoice").any { it.msg == "voice push hook registered" }
        service.onNewToken("fcm-1")
        // No registration happens before a voice token exists.
        assertEquals(false, registered())
        StaffVoiceManager.startSession(portal.base, portal.signIn("kim"))
        // Starting a session fetches a voice token, and only then is the FCM token registered,
        // which is logged under "StaffVoice".
        waitUntil { registered() }
    }
}
