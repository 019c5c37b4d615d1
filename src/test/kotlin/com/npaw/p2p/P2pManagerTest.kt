/*
 * These tests drive real P2pManagers against a local Tracker and watch them through Recorder
 * callbacks. Helpers build managers up in layers: created, then started and joined, then a
 * connected pair whose channels are open. Every manager made through the helper is destroyed after
 * each test, and the tracker is stopped as well. Waits poll until a callback count or a condition
 * is met, so the checks never depend on fixed sleeps.
 */
package com.npaw.p2p

import com.npaw.p2p.P2pManager.ConnectionState
import com.npaw.p2p.utils.P2pOptions
import com.npaw.p2p.webrtc.PeerConnection
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tracker.Tracker

@RunWith(RobolectricTestRunner::class)
class P2pManagerTest {
    /**
     * This is a var because rejoinsAfterTrackerReconnect swaps in a new Tracker on the same port,
     * and tearDown must stop that one.
     */
    private var tracker = Tracker().open()
    private val managers = mutableListOf<P2pManager>()

    @After
    fun tearDown() {
        managers.forEach { it.destroy() }
        tracker.stop()
    }

    /**
     * Each manager is registered here so that tearDown destroys it even when an assertion fails
     * partway.
     */
    private fun manager(recorder: Recorder, configure: (P2pOptions) -> Unit = {}) =
        manager(recorder, options(tracker.url).also(configure)).also { managers.add(it) }

    private fun joined(recorder: Recorder, configure: (P2pOptions) -> Unit = {}): P2pManager {
        val manager = manager(recorder, configure)
        manager.start()
        // After start(), join() reports CONNECTING at once, and the join itself completes later,
        // at onJoined.
        assertEquals(ConnectionState.CONNECTING, manager.join(MEDIA_URL))
        recorder.await("onJoined")
        return manager
    }

    /** Joins two managers and waits for their data channels; the first makes no offers, so it is offered. */
    private fun connectedPair(offered: Recorder, offering: Recorder): Pair<P2pManager, P2pManager> {
        // Order matters: the first manager is set to offer nothing, so it is always the one being
        // offered to.
        val pair = joined(offered) { it.offersPerAnnounce = 0 } to joined(offering)
        offered.await("onDataChannelOpened")
        offering.await("onDataChannelOpened")
        return pair
    }

    @Test
    fun joinsItsSwarm() {
        val manager = joined(Recorder())
        assertEquals(ConnectionState.CONNECTED, manager.state)
    }

    @Test
    fun joinBeforeStartJoinsOnceConnected() {
        val recorder = Recorder()
        val manager = manager(recorder)
        // Before start(), join() reports FAILED, yet the media is kept and is joined once start()
        // connects.
        assertEquals(ConnectionState.FAILED, manager.join(MEDIA_URL))
        manager.start()
        recorder.await("onJoined")
        assertEquals(ConnectionState.CONNECTED, manager.state)
    }

    @Test
    fun emptyAccountCodeFails() {
        // The Tracker answers a join with status error when account_code is missing or empty, and
        // that error should drive the state to FAILED.
        val manager = manager(Recorder()) { it.accountCode = "" }
        manager.start()
        manager.join(MEDIA_URL)
        waitUntil("state FAILED") { manager.state == ConnectionState.FAILED }
    }

    @Test
    fun connectsTwoPeers() {
        val offered = Recorder()
        val offering = Recorder()
        val (a, b) = connectedPair(offered, offering)
        // Each side's single connectedPeer carries the other manager's peer id.
        assertEquals(b.peerId, (offered.await("connectedPeer").single() as PeerConnection).id)
        assertEquals(a.peerId, (offering.await("connectedPeer").single() as PeerConnection).id)
        // The connection that b ended up using must no longer be among b's sent offers.
        assertFalse(b.sentOffers!!.containsValue(offering.values("connectedPeer").single()))
        assertNotNull(offered.await("onConnect").single())
        assertNotNull(offering.await("onConnect").single())
        // The offered side gets exactly one offer and one end of discovery.
        assertEquals(1, offered.values("onOffer").size)
        assertNotNull(offered.values("onDiscoveryEnded").single())
    }

    @Test
    fun ignoresOffersAtMaxPeers() {
        val full = Recorder()
        val offering = Recorder()
        // With maxPeers at 0, the full manager receives the offer but must not answer it.
        val a = joined(full) { it.maxPeers = 0 }
        // A short offerTimeout lets b's unanswered offers expire, so the wait below can end.
        val b = joined(offering) { it.offerTimeout = 1 }
        full.await("onOffer")
        waitUntil("the unanswered offers to expire") { b.sentOffers!!.isEmpty() }
        assertTrue(a.peersMap!!.isEmpty())
        assertTrue(full.values("connectedPeer").isEmpty() && offering.values("connectedPeer").isEmpty())
    }

    @Test
    fun failsWhenOneLocalPortIsMappedTwice() {
        // The two servers report the same local port shifted by 1 and by 2, as a NAT would that
        // maps a port anew for each server.
        val servers = listOf(stunServer(3478, 1), stunServer(3479, 2))
        try {
            val recorder = Recorder()
            val manager = joined(recorder) { it.offersPerAnnounce = 0; it.iceServers = "stun:10.77.0.1:3478, stun:10.77.0.1:3479" }
            // The offer comes as from the tracker, with no candidates: a connection made before the
            // STUN answers would end the gathering without them.
            manager.wsCommunication!!.onMessage(offerWithoutCandidates("remote"))
            // The peer's disconnection is reported under the id from the injected offer.
            assertEquals("remote", recorder.await("disconnectedPeer").single())
            assertEquals(ConnectionState.FAILED, manager.state)
        } finally {
            servers.forEach { it.close() }
        }
    }

    @Test
    fun sendsDataEachWay() {
        val offered = Recorder()
        val offering = Recorder()
        val (a, b) = connectedPair(offered, offering)
        (offering.values("onDataChannelOpened").single() as PeerConnection).send(ByteBuffer.wrap("to a".toByteArray()), true)
        (offered.values("onDataChannelOpened").single() as PeerConnection).send(ByteBuffer.wrap("to b".toByteArray()), true)
        // Each side gets exactly one message, and it is the text the other side sent.
        val (fromB, toA) = offered.await("onData").single() as Pair<*, *>
        val (fromA, toB) = offering.await("onData").single() as Pair<*, *>
        assertEquals(b.peerId to "to a", (fromB as PeerConnection).id to toA)
        assertEquals(a.peerId to "to b", (fromA as PeerConnection).id to toB)
    }

    @Test
    fun peerLeavingIsDisconnected() {
        val offering = Recorder()
        // a is the offered side, and the offering Recorder watches it leave.
        val (a, _) = connectedPair(Recorder(), offering)
        a.destroy()
        assertEquals(a.peerId, offering.await("disconnectedPeer").single())
    }

    @Test
    fun stopDisconnectsAndStartJoinsAgain() {
        val offered = Recorder()
        val offering = Recorder()
        val (a, _) = connectedPair(offered, offering)
        a.stop()
        // stop() alone must make the other side report a's peer id as disconnected.
        assertEquals(a.peerId, offering.await("disconnectedPeer").single())
        a.start()
        a.join(MEDIA_URL)
        // start() joins the stored media by itself once connected, and join() joins once more.
        offered.await("onJoined", 3)
        assertEquals(ConnectionState.CONNECTED, a.state)
    }

    @Test
    fun rejoinsAfterTrackerReconnect() {
        val recorder = Recorder()
        joined(recorder)
        tracker.stop()
        // The new tracker reuses the old port, so the manager's stored URL still reaches it.
        tracker = Tracker(tracker.port).open()
        // A second onJoined shows the manager reconnected and joined again unprompted; the longer
        // timeout leaves room for reconnect delays.
        recorder.await("onJoined", 2, seconds = 60)
    }
}
