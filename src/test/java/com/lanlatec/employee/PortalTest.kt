/*
 * Pins Portal.resolvedBase. Surrounding spaces and trailing slashes are stripped. Null, empty and
 * host-less input, and the portal's bare or www domain in any case, all resolve to Portal.PUBLIC.
 */
package com.lanlatec.employee

import org.junit.Assert.assertEquals
import org.junit.Test

class PortalTest {

    @Test
    fun storedAddressIsTrimmedOfSpacesAndTrailingSlashes() {
        assertEquals("http://192.168.1.20:8080", Portal.resolvedBase("  http://192.168.1.20:8080// "))
    }

    @Test
    fun nothingStoredNoHostOrTheBareOrWwwDomainGiveThePublicPortal() {
        listOf(null, "", "not a url", "https://petportal.example/", "https://WWW.petportal.example")
            .forEach { assertEquals(it, Portal.PUBLIC, Portal.resolvedBase(it)) }
    }
}
