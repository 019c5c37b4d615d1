/*
 * Two utility parsers are checked here. generateInfoHash ignores the URL's host and query but not
 * its path, uses a non-empty third argument in place of the URL, and returns null for an empty
 * URL. IceCandidateUtil.parse reads a candidate's port and related port.
 */
package com.npaw.p2p

import com.npaw.p2p.utils.IceCandidateUtil
import com.npaw.p2p.utils.StringUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UtilsTest {
    @Test
    fun infoHashRules() {
        val url = "https://cdn-a.example/videos/1/master.m3u8"
        assertEquals(
            StringUtil.generateInfoHash("account", url),
            StringUtil.generateInfoHash("account", "https://cdn-b.example/videos/1/master.m3u8?token=2")
        )
        assertNotEquals(StringUtil.generateInfoHash("account", url), StringUtil.generateInfoHash("account", "https://cdn-a.example/videos/2/master.m3u8"))
        assertEquals(StringUtil.generateInfoHash("account", "", "video"), StringUtil.generateInfoHash("account", url, "video"))
        assertEquals(StringUtil.generateInfoHash("account", url), StringUtil.generateInfoHash("account", url, ""))
        assertNull(StringUtil.generateInfoHash("account", ""))
    }

    @Test
    fun parsesCandidatePorts() {
        val relayed = IceCandidateUtil.parse(
            "candidate:842163049 1 udp 1677729535 203.0.113.7 61665 typ srflx raddr 10.77.0.1 rport 54321 generation 0"
        )!!
        assertEquals(61665 to 54321, relayed.port to relayed.relPort)
        // The "a=" prefix is accepted, and a host candidate, having no rport, gets relPort 0.
        val host = IceCandidateUtil.parse("a=candidate:1 1 udp 2122260223 10.77.0.1 50000 typ host generation 0")!!
        assertEquals(50000 to 0, host.port to host.relPort)
        // Text that is not a candidate gives null rather than an exception.
        assertNull(IceCandidateUtil.parse("not a candidate"))
    }
}
