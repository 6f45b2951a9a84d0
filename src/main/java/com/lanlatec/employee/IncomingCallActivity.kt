/*
 * Shows a lock-screen call screen that rings until the user acts, then hands accept, reject or
 * hang-up to StaffVoiceManager. Accepting stops the ringtone, switches the layout to an on-call
 * state and passes callListener, whose failure and disconnect callbacks close the screen. The
 * decline button rejects when no call is active, hangs up otherwise, and then finishes. A
 * companion reference to the live instance lets dismiss close the screen from outside.
 */
package com.lanlatec.employee

import android.content.Context
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.twilio.voice.Call
import com.twilio.voice.CallInvite

/**
 * Full-screen incoming call UI. Shown over the lock screen while the device
 * rings; the staff member accepts or rejects. While on a call, the accept
 * button is hidden and the reject button becomes Hang Up.
 */
class IncomingCallActivity : AppCompatActivity() {

  private var ringtone: Ringtone? = null
  /**
   * Set only by the accept button; the decline button reads it to choose hang-up over reject.
   */
  private var inCall = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Stored first so dismiss() can reach this screen; onDestroy clears it.
    currentInstance = this

    // Light the lock screen + turn the screen on — required to show while locked.
    window.addFlags(
      WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
      WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON  or
      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    )

    setContentView(R.layout.activity_incoming_call)

    val title   = findViewById<TextView>(R.id.call_title)
    val subtitle = findViewById<TextView>(R.id.call_subtitle)
    val accept  = findViewById<MaterialButton>(R.id.btn_answer)
    val reject  = findViewById<MaterialButton>(R.id.btn_decline)

    title.text = getString(R.string.incoming_call_title)
    subtitle.text = getString(R.string.incoming_call_from)

    playRingtone()

    accept.setOnClickListener {
      stopRingtone()
      inCall = true
      title.text = getString(R.string.on_call_title)
      subtitle.text = getString(R.string.on_call_subtitle)
      accept.visibility = View.GONE
      reject.text = getString(R.string.hang_up)
      StaffVoiceManager.accept(this, callListener)
    }
    reject.setOnClickListener {
      stopRingtone()
      // Either condition counts as being on a call, so a call known to StaffVoiceManager is hung
      // up even if accept was not tapped here.
      if (inCall || StaffVoiceManager.activeCall != null) {
        StaffVoiceManager.hangup()
      } else {
        StaffVoiceManager.reject(this)
      }
      finish()
    }
  }

  private val callListener = object : Call.Listener {
    override fun onConnected(call: Call) {}
    override fun onReconnecting(call: Call, callException: com.twilio.voice.CallException) {}
    override fun onReconnected(call: Call) {}
    override fun onConnectFailure(call: Call, error: com.twilio.voice.CallException) {
      // finish is posted to the UI thread, so it runs there whichever thread delivers the
      // callback.
      runOnUiThread { finish() }
    }
    override fun onRinging(call: Call) {}
    override fun onDisconnected(call: Call, error: com.twilio.voice.CallException?) {
      runOnUiThread { finish() }
    }
    override fun onCallQualityWarningsChanged(
      call: Call, currentWarnings: MutableSet<Call.CallQualityWarning>, previousWarnings: MutableSet<Call.CallQualityWarning>
    ) {}
  }

  private fun playRingtone() {
    val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
    // getRingtone can return null, which the safe calls here and in stopRingtone tolerate.
    ringtone = RingtoneManager.getRingtone(this, uri)
    ringtone?.play()
  }

  private fun stopRingtone() {
    // Nulling the field makes a second call a no-op, since the button handlers and onDestroy may
    // both stop it.
    ringtone?.stop()
    ringtone = null
  }

  override fun onDestroy() {
    // The identity check keeps a newer instance's reference from being cleared when an older one
    // is destroyed.
    if (currentInstance === this) currentInstance = null
    stopRingtone()
    super.onDestroy()
  }

  companion object {
    private var currentInstance: IncomingCallActivity? = null

    /** Open this activity to surface an incoming call. */
    fun show(context: Context, invite: CallInvite) {
      val intent = Intent(context, IncomingCallActivity::class.java).apply {
        // NEW_TASK allows starting from a non-activity context, and SINGLE_TOP avoids stacking a
        // second copy when this screen is already on top.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        putExtra("call_sid", invite.callSid)
      }
      context.startActivity(intent)
    }

    /** Dismiss whatever call UI is showing (safe if none is). */
    fun dismiss(@Suppress("UNUSED_PARAMETER") context: Context) {
      currentInstance?.finish()
    }
  }
}
