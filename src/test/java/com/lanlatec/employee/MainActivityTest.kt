/*
 * Drives MainActivity under Robolectric with a stored portal address. It checks what the WebView
 * loads, how the progress bar follows page progress, and which screens the tabs and menu open. It
 * also checks that each FloorBridge action reaches the activity and that its result reaches the
 * page as JavaScript. No server is involved: the shadow WebView only records the last loaded URL
 * and the last evaluated script.
 */
package com.lanlatec.employee

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.speech.SpeechRecognizer
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The preference is written before the activity is built, because onCreate reads it only once.
     * The stored value carries a trailing slash and space that resolution must remove.
     */
    private val activity by lazy {
        app.getSharedPreferences("lanlatec", 0).edit().putString("base_url", "http://kennel.lan/ ").commit()
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }
    private val web by lazy { activity.findViewById<WebView>(R.id.web) }

    /**
     * Pops the next started activity from the application's queue; gives null when none was
     * started.
     */
    private fun started() = shadowOf(app).nextStartedActivity.component?.className

    @Test
    fun mainScreenLoadsTheStoredAddressShowsProgressAndOpensTabsAndMenu() {
        assertEquals("http://kennel.lan", shadowOf(web).lastLoadedUrl)
        val progress = activity.findViewById<ProgressBar>(R.id.progress)
        // The chrome client is called directly, because the shadow WebView reports no progress of
        // its own.
        shadowOf(web).webChromeClient.onProgressChanged(web, 40)
        assertEquals(View.VISIBLE, progress.visibility)
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        assertEquals(View.GONE, progress.visibility)

        // Setting the selected id fires the navigation listener, just as a tap would.
        activity.findViewById<BottomNavigationView>(R.id.tabs).selectedItemId = R.id.tab_alerts
        assertEquals("http://kennel.lan/alerts", shadowOf(web).lastLoadedUrl)
        shadowOf(activity).clickMenuItem(R.id.action_checklists)
        assertEquals("http://kennel.lan/checklists", shadowOf(web).lastLoadedUrl)
        shadowOf(activity).clickMenuItem(R.id.action_setup)
        assertEquals(SetupActivity::class.java.name, started())
        shadowOf(activity).clickMenuItem(R.id.action_sms)
        assertEquals(SendTextActivity::class.java.name, started())
    }

    @Test
    fun bridgeActionsReachTheScreenAndTheirResultsReachThePage() {
        FloorBridge(activity).openSendText()
        assertEquals(SendTextActivity::class.java.name, started())

        // takePicture is expected to start a capture intent whose EXTRA_OUTPUT the test writes to,
        // as a camera app would.
        FloorBridge(activity).takePicture()
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        val photo = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        activity.contentResolver.openOutputStream(photo)!!.use { it.write("shot".toByteArray()) }
        // Replaying the result with no data makes the activity read the stored photoUri, so "shot"
        // comes out as c2hvdA==.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
        assertEquals("window.onNativePhoto && onNativePhoto(\"data:image/jpeg;base64,c2hvdA==\")",
            shadowOf(web).lastEvaluatedJavascript)

        FloorBridge(activity).pickLibrary()
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        val picked = File(app.cacheDir, "picked.png").apply { writeText("pick") }
        // The picked file URI comes back as data. Its content "pick" becomes cGljaw==, and its
        // type falls back to image/jpeg.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        assertEquals("window.onNativePhoto && onNativePhoto(\"data:image/jpeg;base64,cGljaw==\")",
            shadowOf(web).lastEvaluatedJavascript)

        // With no permission granted, the first call only requests RECORD_AUDIO.
        FloorBridge(activity).startHoldToSpeak()
        assertEquals(Manifest.permission.RECORD_AUDIO,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // After the grant, the second call creates the recognizer that the shadow hands back
        // below.
        FloorBridge(activity).startHoldToSpeak()
        val results = Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Run \"4\" fed", "run for fed"))
        }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
        // Stopping after the results leaves the last script unchanged, so the assertion still sees
        // the speech callback.
        FloorBridge(activity).stopHoldToSpeak()
        // Only the first hypothesis is expected, with its quotes escaped for JavaScript.
        assertEquals("window.onNativeSpeech && onNativeSpeech(\"Run \\\"4\\\" fed\")",
            shadowOf(web).lastEvaluatedJavascript)
    }
}
