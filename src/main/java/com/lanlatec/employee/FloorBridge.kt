package com.lanlatec.employee

import android.webkit.JavascriptInterface

/**
 * FloorBridge — native hardware actions exposed to the web page.
 *
 * Every method is called on a JavaBridge thread, so each one marshals back to the
 * UI thread before touching views or launching intents.
 */
class FloorBridge(private val host: MainActivity) {

    @JavascriptInterface
    fun takePicture() {
        host.runOnUiThread { host.launchNativeCamera() }
    }

    @JavascriptInterface
    fun pickLibrary() {
        host.runOnUiThread { host.launchNativeLibrary() }
    }

    @JavascriptInterface
    fun startHoldToSpeak() {
        host.runOnUiThread { host.startHoldToSpeak() }
    }

    @JavascriptInterface
    fun stopHoldToSpeak() {
        host.runOnUiThread { host.stopHoldToSpeak() }
    }

    @JavascriptInterface
    fun openSendText() {
        host.runOnUiThread { host.openSendText() }
    }
}
