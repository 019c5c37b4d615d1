/*
 * Two viewers, Alice and Bob, join one media URL through a local Tracker. Bob then sends a short
 * text over his opened data channel, and the test prints what Alice receives with the sender's
 * peer id next to Bob's own.
 */
package com.npaw.p2p

import com.npaw.p2p.webrtc.PeerConnection
import java.nio.ByteBuffer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tracker.Tracker

/** The README's example: two viewers of one video share a few bytes. mvn -q test -Dtest=P2pExample */
@RunWith(RobolectricTestRunner::class)
class P2pExample {
    @Test
    fun shareBytes() {
        val tracker = Tracker().open()
        val alice = Recorder()
        val bob = Recorder()
        // With offersPerAnnounce at 0, Alice makes no offers of her own, so she can only be
        // reached through Bob's offer.
        val aliceManager = manager(alice, options(tracker.url).apply { offersPerAnnounce = 0 })
        val bobManager = manager(bob, options(tracker.url))
        for (manager in listOf(aliceManager, bobManager)) {
            manager.start()
            manager.join(MEDIA_URL)
        }
        // Bob's channel can carry data only after onDataChannelOpened has fired, so the test waits
        // for it, up to 30 seconds.
        val channel = bob.await("onDataChannelOpened").first() as PeerConnection
        channel.send(ByteBuffer.wrap("hello from bob".toByteArray()), true)
        // Recorder stores each onData call as a pair of sender and decoded text.
        val (sender, text) = alice.await("onData").first() as Pair<*, *>
        println("alice got \"$text\" from peer ${(sender as PeerConnection).id} (bob is ${bobManager.peerId})")
        aliceManager.destroy()
        bobManager.destroy()
        tracker.stop()
    }
}
