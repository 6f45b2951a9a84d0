/*
 * Checks SetupActivity. Saving a custom address stores it trimmed, finishes the screen and starts
 * MainActivity. The cloud button leaves a stored value that resolves to Portal.PUBLIC. A blank
 * field stores nothing, keeps the screen open and starts nothing.
 */
package com.lanlatec.employee

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reads the raw preference, which is null when it was never written.
     */
    private fun stored() = app.getSharedPreferences("lanlatec", 0).getString("base_url", null)
    /**
     * Builds a fresh activity on each call, types the address, then clicks the given button.
     */
    private fun setup(url: String, button: Int) = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        .apply { findViewById<EditText>(R.id.custom_url).setText(url); findViewById<android.view.View>(button).performClick() }

    @Test
    fun savesACustomAddressOrClearsItThenReopensTheMainScreen() {
        assertEquals(true, setup(" http://10.0.0.5:8080 ", R.id.btn_save).isFinishing)
        assertEquals("http://10.0.0.5:8080", stored())
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // An address is typed but the cloud button is pressed, so whatever is stored must resolve
        // to the public portal.
        setup("http://10.0.0.5:8080", R.id.btn_cloud)
        assertEquals(Portal.PUBLIC, Portal.resolvedBase(stored()))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun anEmptyFieldSavesNothing() {
        // The screen staying open shows the blank entry was refused.
        assertEquals(false, setup("   ", R.id.btn_save).isFinishing)
        assertNull(stored())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
