package com.lanlatec.employee

import java.net.URI

/**
 * Shared portal configuration + base-URL resolution.
 */
object Portal {
    /** Preferences name + key. */
    const val PREF = "lanlatec"
    const val KEY_BASE = "base_url"

    /** Canonical public portal URL. */
    const val PUBLIC = "https://app.petportal.example"

    /**
     * Resolve the portal base URL from a stored value. Falls back to [PUBLIC]
     * when nothing is stored, no host can be parsed, or the host is the bare
     * or www domain.
     */
    fun resolvedBase(stored: String?): String {
        val v = stored?.trim()?.trimEnd('/') ?: return PUBLIC
        val host = try { URI(v).host?.lowercase() } catch (_: Exception) { null }
        return when (host) {
            null, "petportal.example", "www.petportal.example" -> PUBLIC
            else -> v
        }
    }
}
