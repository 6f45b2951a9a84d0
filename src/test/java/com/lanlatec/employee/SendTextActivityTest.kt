/*
 * Runs SendTextActivity against a local KennelPortal that has two owners and a signed-in session
 * cookie. Each send picks the second owner, types a body and presses send. One test confirms the
 * dialog and waits for the sent status with the owner's last four digits. The other checks that a
 * blank body stops before any dialog, and that a portal refusal shows the portal's message.
 */
package com.lanlatec.employee

import android.content.DialogInterface
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kennel.KennelPortal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SendTextActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same mutable list backs the portal, so clearing it later makes the portal refuse. "(555)
     * 010-7730" gives the last four digits "7730".
     */
    private val owners = mutableListOf(KennelPortal.Owner("o1", "Dana Reyes", "+1 555 010 4821"),
        KennelPortal.Owner("o2", "Lee Park", "(555) 010-7730"))
    private val portal = KennelPortal(owners)
    /**
     * The address and cookie are stored before the activity is built, so its first requests are
     * signed in.
     */
    private val activity by lazy {
        app.getSharedPreferences("lanlatec", 0).edit().putString("base_url", portal.base).commit()
        CookieManager.getInstance().setCookie(portal.base, portal.signIn("kim"))
        Robolectric.buildActivity(SendTextActivity::class.java).setup().get()
    }
    private val status by lazy { activity.findViewById<TextView>(R.id.sms_status) }

    @After
    fun close() = portal.close()

    private fun send(body: String) {
        // Recipients load asynchronously from the portal; selection waits until both owners are in
        // the spinner.
        waitUntil { activity.findViewById<Spinner>(R.id.sms_owner).adapter?.count == 2 }
        activity.findViewById<Spinner>(R.id.sms_owner).setSelection(1)
        activity.findViewById<EditText>(R.id.sms_body).setText(body)
        activity.findViewById<TextView>(R.id.btn_send).performClick()
    }

    private fun confirm() =
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun recipientsLoadAndAConfirmedTextIsSentAndReported() {
        send(" Biscuit is ready ")
        confirm()
        waitUntil { status.text == app.getString(R.string.sms_sent, "7730") }
        // The sent body has no surrounding spaces, although it was typed with them.
        assertEquals(listOf(KennelPortal.Text("kim", owners[1], "Biscuit is ready")), portal.sent)
    }

    @Test
    fun anEmptyBodyIsNotSentAndARefusedTextShowsThePortalsMessage() {
        send(" ")
        assertEquals(app.getString(R.string.sms_need_body), status.text)
        // A blank body is rejected on the screen, so no confirmation dialog is ever shown.
        assertNull(ShadowDialog.getLatestDialog())

        // The spinner still lists both owners, but the portal no longer knows them and answers 404
        // "Unknown owner".
        owners.clear()
        send("Hello")
        confirm()
        waitUntil { status.text == "Unknown owner" }
        assertEquals(emptyList<KennelPortal.Text>(), portal.sent)
    }
}
