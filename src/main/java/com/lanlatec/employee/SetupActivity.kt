/*
 * Lets the user store a portal base URL in shared preferences and then opens MainActivity. The
 * field is prefilled with Portal.resolvedBase of the stored value, so it shows the effective URL
 * even when nothing custom is saved. Both buttons go through saveAndOpen: the cloud button with an
 * empty string, the save button with the trimmed field text.
 */
package com.lanlatec.employee

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton

/**
 * Setup screen for the portal base URL: either save a custom URL or clear it
 * to use the default, then open MainActivity.
 */
class SetupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)
        findViewById<MaterialToolbar>(R.id.toolbar).also {
            setSupportActionBar(it)
            supportActionBar?.title = "Kennel URL"
        }

        val prefs = getSharedPreferences(Portal.PREF, MODE_PRIVATE)
        val custom = findViewById<EditText>(R.id.custom_url)
        custom.setText(Portal.resolvedBase(prefs.getString(Portal.KEY_BASE, null)))

        findViewById<MaterialButton>(R.id.btn_cloud).setOnClickListener {
            saveAndOpen("")
        }
        findViewById<MaterialButton>(R.id.btn_save).setOnClickListener {
            val url = custom.text.toString().trim()
            // Blank input is ignored, so only the cloud button stores an empty string.
            if (url.isEmpty()) return@setOnClickListener
            saveAndOpen(url)
        }
    }

    private fun saveAndOpen(url: String) {
        getSharedPreferences(Portal.PREF, MODE_PRIVATE).edit()
            .putString(Portal.KEY_BASE, url)
            .apply()
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        // Finishing removes this screen, so Back from MainActivity does not return here.
        finish()
    }
}
