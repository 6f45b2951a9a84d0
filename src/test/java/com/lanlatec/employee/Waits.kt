package com.lanlatec.employee

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds. */
fun waitUntil(condition: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(25)
    }
    throw AssertionError("condition not met in time")
}
