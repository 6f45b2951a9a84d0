/*
 * Hosts the kennel portal in a WebView and carries out the native actions the page requests
 * through the object registered as FloorBridge: camera or gallery photos, speech dictation and the
 * SMS screen. The portal address is resolved once in onCreate from shared preferences, and every
 * tab and menu load is built from it. Each finished page load restarts the voice session with that
 * address and its cookie. Photos come back through onActivityResult and speech through a
 * recognition listener. Both are handed to the page by evaluating JavaScript that calls a window
 * callback only if the page defines it.
 */
package com.lanlatec.employee

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import org.json.JSONObject

/**
 * Main floor screen: the kennel portal in a WebView, with FloorBridge's native actions.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; any method that touches it before onCreate runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var web: WebView
    private var base = Portal.PUBLIC
    /**
     * Kept because the camera writes to the EXTRA_OUTPUT file and returns no URI, so
     * onActivityResult reads the photo back from here.
     */
    private var photoUri: Uri? = null
    /**
     * Created on the first permitted hold-to-speak and reused after that; destroyed in onDestroy.
     */
    private var speech: SpeechRecognizer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        // A missing key passes null, which PortalTest expects to resolve to Portal.PUBLIC.
        base = Portal.resolvedBase(
            getSharedPreferences(Portal.PREF, MODE_PRIVATE).getString(Portal.KEY_BASE, null))
        // Attached before the WebView client is installed, so it always precedes the startSession
        // calls made from onPageFinished.
        StaffVoiceManager.attach(this)

        val progress = findViewById<ProgressBar>(R.id.progress)
        web = findViewById(R.id.web)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // The page reaches the native actions through the global name "FloorBridge", which only
        // works because JavaScript is enabled above.
        web.addJavascriptInterface(FloorBridge(this), "FloorBridge")
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
                // For example, 40 shows the bar and 100 hides it.
                progress.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }
        }
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Runs after every finished load, tab switches included, so the session restarts
                // each time with the cookie current for base. The cookie is null if none is set.
                StaffVoiceManager.startSession(base, CookieManager.getInstance().getCookie(base))
            }
        }
        // Returning true keeps the tapped tab selected; any item id not listed falls back to
        // "/today".
        findViewById<BottomNavigationView>(R.id.tabs).setOnNavigationItemSelectedListener {
            web.loadUrl(base + when (it.itemId) {
                R.id.tab_alerts -> "/alerts"
                R.id.tab_talk -> "/talk"
                R.id.tab_myday -> "/myday"
                else -> "/today"
            })
            true
        }
        // The first load is the bare base, with no path added.
        web.loadUrl(base)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_setup -> startActivity(Intent(this, SetupActivity::class.java))
            R.id.action_checklists -> web.loadUrl("$base/checklists")
            R.id.action_sms -> openSendText()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    fun launchNativeCamera() {
        // The same cache file is overwritten by each capture; mkdirs creates the photos folder on
        // first use.
        val file = File(cacheDir, "photos/floor.jpg").apply { parentFile?.mkdirs() }
        // The authority must match a FileProvider declared with a path that covers the cache
        // photos folder, or getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(this, "$packageName.files", file).also { photoUri = it }
        // The write grant lets the camera app store the image through the content URI.
        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQ_CAMERA)
    }

    fun launchNativeLibrary() {
        // Any image type may be picked; its URI arrives as data.data in onActivityResult.
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQ_LIBRARY)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed capture or pick is ignored, so the page hears nothing.
        if (resultCode != RESULT_OK) return
        val uri = when (requestCode) {
            REQ_CAMERA -> photoUri
            REQ_LIBRARY -> data?.data
            else -> null
        } ?: return
        // The whole image is read into memory; a stream that cannot be opened drops the result.
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return
        // When the resolver reports no type, JPEG is assumed. In the test, the file URI of
        // picked.png comes out as image/jpeg.
        val type = contentResolver.getType(uri) ?: "image/jpeg"
        // NO_WRAP keeps the Base64 on one line so it fits in a JavaScript string literal. For
        // example, the bytes "shot" become "data:image/jpeg;base64,c2hvdA==".
        val dataUrl = "data:$type;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
        // The guard keeps a page without onNativePhoto from throwing a reference error.
        web.evaluateJavascript("window.onNativePhoto && onNativePhoto(\"$dataUrl\")", null)
    }

    /**
     * Without RECORD_AUDIO this only asks for the permission and returns; nothing here resumes
     * listening after a grant, so the page must call again.
     */
    fun startHoldToSpeak() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQ_AUDIO)
            return
        }
        val recognizer = speech ?: SpeechRecognizer.createSpeechRecognizer(this).also { speech = it }
        // The listener is set again on every start, replacing the one set by the previous call.
        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle) {
                // Only the top hypothesis is used. For ["Run \"4\" fed", "run for fed"], the first
                // one is sent.
                val text = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull() ?: return
                // JSONObject.quote escapes the inner quotes, producing the literal "Run \"4\"
                // fed", so the text cannot end the JavaScript string early.
                web.evaluateJavascript("window.onNativeSpeech && onNativeSpeech(${JSONObject.quote(text)})", null)
            }
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            // Errors and partial results are dropped, so a failed recognition sends nothing to the
            // page.
            override fun onError(error: Int) {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        recognizer.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM))
    }

    fun stopHoldToSpeak() {
        // Does nothing if no recognizer exists yet; a running one may still deliver onResults
        // after this.
        speech?.stopListening()
    }

    fun openSendText() {
        startActivity(Intent(this, SendTextActivity::class.java))
    }

    override fun onDestroy() {
        // The voice session is stopped before the recognizer is released and the activity is torn
        // down.
        StaffVoiceManager.stopSession()
        speech?.destroy()
        super.onDestroy()
    }

    /**
     * The request codes tell the camera and gallery results apart in onActivityResult; REQ_AUDIO
     * tags only the permission request.
     */
    private companion object {
        const val REQ_CAMERA = 1
        const val REQ_LIBRARY = 2
        const val REQ_AUDIO = 3
    }
}
