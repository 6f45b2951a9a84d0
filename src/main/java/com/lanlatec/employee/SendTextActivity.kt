/*
 * Fetches SMS recipients from the portal's /api/v1/me/sms endpoint with a GET, fills a spinner
 * with them, and after a confirmation dialog POSTs the chosen owner ID and trimmed message to the
 * same path. Both requests send the cookie the WebView CookieManager holds for the saved base URL.
 * They run on one background thread, and their results are posted back to the main looper. The
 * recipients list and the spinner labels are built in the same order, so a spinner position
 * indexes the matching Recipient.
 */
package com.lanlatec.employee

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Compose box for texting a customer's owner through /api/v1/me/sms,
 * authenticated with the shared WebView cookie. The send is confirmed in a
 * dialog first.
 */
class SendTextActivity : AppCompatActivity() {

    /**
     * A single worker thread runs the network calls one at a time in submission order; it is shut
     * down in onDestroy.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Read and replaced only on the main thread; its indices line up with the spinner's adapter
     * positions.
     */
    private val recipients = mutableListOf<Recipient>()

    private lateinit var spinner: Spinner
    private lateinit var body: EditText
    private lateinit var status: TextView
    private lateinit var send: MaterialButton
    /**
     * Stays empty until onCreate resolves it from preferences through Portal.resolvedBase.
     */
    private var baseUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_text)
        findViewById<MaterialToolbar>(R.id.toolbar).also {
            setSupportActionBar(it)
            supportActionBar?.title = getString(R.string.send_text)
        }
        val prefs = getSharedPreferences(Portal.PREF, MODE_PRIVATE)
        baseUrl = Portal.resolvedBase(prefs.getString(Portal.KEY_BASE, null))
        spinner = findViewById(R.id.sms_owner)
        body = findViewById(R.id.sms_body)
        status = findViewById(R.id.sms_status)
        send = findViewById(R.id.btn_send)
        send.setOnClickListener { confirmThenSend() }
        // Called after the views are bound because the posted result writes to the spinner and the
        // status text.
        loadRecipients()
    }

    override fun onDestroy() {
        io.shutdown()
        super.onDestroy()
    }

    /**
     * Returns null when no cookie is stored for the base URL; both callers then return without
     * making a request.
     */
    private fun cookie(): String? =
        CookieManager.getInstance().getCookie(baseUrl)

    private fun loadRecipients() {
        // With no cookie, nothing is requested and the spinner stays empty.
        val cookie = cookie() ?: return
        io.execute {
            try {
                val conn = (URL("$baseUrl/api/v1/me/sms").openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"; setRequestProperty("Cookie", cookie)
                    connectTimeout = 6_000; readTimeout = 6_000
                }
                // A non-2xx response closes the error stream and exits quietly, leaving any
                // earlier recipients in place.
                if (conn.responseCode !in 200..299) { conn.errorStream?.close(); return@execute }
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(body)
                val arr = json.optJSONArray("recipients") ?: return@execute
                val next = mutableListOf<Recipient>()
                val labels = mutableListOf<String>()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val id = o.optString("ownerId"); val name = o.optString("name")
                    val last4 = o.optString("last4")
                    // Blank IDs are skipped before either list grows, keeping them aligned; three
                    // entries with a blank second ID give two rows, at positions 0 and 1.
                    if (id.isBlank()) continue
                    next.add(Recipient(id, name, last4))
                    labels.add("$name$last4")
                }
                // The swap happens on the main thread, so confirmThenSend never sees a half-built
                // list.
                ui.post {
                    recipients.clear(); recipients.addAll(next)
                    spinner.adapter = ArrayAdapter(this,
                        android.R.layout.simple_spinner_dropdown_item, labels)
                }
            } catch (_: Exception) { ui.post { status.text = getString(R.string.sms_failed) } }
        }
    }

    private fun confirmThenSend() {
        // getOrNull covers an empty spinner, whose selected position is -1.
        val r = recipients.getOrNull(spinner.selectedItemPosition)
        val text = body.text.toString().trim()
        // A missing recipient and a blank message show the same status text.
        if (r == null || text.isEmpty()) { status.text = getString(R.string.sms_need_body); return }
        AlertDialog.Builder(this)
            .setTitle(R.string.sms_confirm_title)
            .setMessage(getString(R.string.sms_confirm_body, r.name, r.last4))
            .setNegativeButton(R.string.sms_cancel, null)
            .setPositiveButton(R.string.sms_confirm_send) { _, _ -> postSend(r, text) }
            .show()
    }

    private fun postSend(r: Recipient, text: String) {
        val cookie = cookie() ?: return
        // The button stays disabled until the worker posts a result; every outcome path re-enables
        // it.
        send.isEnabled = false; status.text = getString(R.string.sms_sending)
        io.execute {
            try {
                val conn = (URL("${baseUrl.trimEnd('/')}/api/v1/me/sms").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; doOutput = true
                    setRequestProperty("Cookie", cookie)
                    setRequestProperty("Content-Type", "application/json")
                    connectTimeout = 8_000; readTimeout = 8_000
                }
                val payload = JSONObject()
                    .put("ownerId", r.ownerId).put("body", text).put("confirmed", true)
                conn.outputStream.use { it.write(payload.toString().toByteArray()) }
                val code = conn.responseCode
                // On failure the error stream is read so that a server message can be shown.
                val resp = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() }.orEmpty()
                // An empty body becomes an empty object, so "sent" reads false and the generic
                // failure text appears.
                val json = if (resp.isNotBlank()) JSONObject(resp) else JSONObject()
                val ok = json.optBoolean("sent")
                ui.post {
                    send.isEnabled = true
                    if (ok) {
                        // Prefers the server-reported toLast4 and falls back to the recipient's
                        // own last4.
                        status.text = getString(R.string.sms_sent, json.optString("toLast4", r.last4))
                        body.setText("")
                    } else {
                        status.text = json.optString("message", getString(R.string.sms_failed))
                    }
                }
            } catch (_: Exception) {
                // Network errors and malformed JSON both end here.
                ui.post { send.isEnabled = true; status.text = getString(R.string.sms_failed) }
            }
        }
    }

    private data class Recipient(val ownerId: String, val name: String, val last4: String)
}
