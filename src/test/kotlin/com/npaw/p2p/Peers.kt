package com.npaw.p2p

import com.google.gson.JsonObject
import com.npaw.p2p.data.PeerDataManager
import com.npaw.p2p.utils.P2pOptions
import com.npaw.p2p.webrtc.PeerConnection
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment

const val MEDIA_URL = "https://cdn.example/videos/movie/master.m3u8"

/** Records what a manager hands its PeerDataManager and its P2PEventListener, by callback name. */
class Recorder : PeerDataManager(), P2PEventListener {
    private val calls = mutableListOf<Pair<String, Any?>>()

    @Synchronized
    fun values(name: String) = calls.filter { it.first == name }.map { it.second }

    @Synchronized
    private fun record(name: String, value: Any?) {
        calls.add(name to value)
    }

    override fun onData(sender: PeerConnection, buffer: ByteBuffer) =
        record("onData", sender to String(ByteArray(buffer.remaining()).also { buffer.get(it) }))
    override fun connectedPeer(peer: PeerConnection) = record("connectedPeer", peer)
    override fun disconnectedPeer(peerId: String) = record("disconnectedPeer", peerId)
    override fun onDataChannelOpened(peer: PeerConnection) = record("onDataChannelOpened", peer)
    override fun onConnect(connectTime: Long?) = record("onConnect", connectTime)
    override fun onJoined() = record("onJoined", null)
    override fun onOffer(json: JsonObject?, interval: Int) = record("onOffer", json)
    override fun onDiscoveryEnded(discoveryTime: Long?) = record("onDiscoveryEnded", discoveryTime)

    /** Waits until [name] has been called [count] times, and returns its values. */
    fun await(name: String, count: Int = 1, seconds: Long = 30): List<Any?> {
        waitUntil("$name called $count times", seconds) { values(name).size >= count }
        return values(name)
    }
}

fun waitUntil(what: String, seconds: Long = 30, condition: () -> Boolean) {
    val deadline = System.nanoTime() + seconds * 1_000_000_000
    while (!condition()) {
        if (System.nanoTime() > deadline) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** Options for a manager on the tracker stand-in, with a STUN server on this machine. */
fun options(trackerUrl: String) = P2pOptions(accountCode = "account", trackerUrl = trackerUrl, iceServers = "stun:127.0.0.1:3478")

fun manager(recorder: Recorder, options: P2pOptions) =
    P2pManager(RuntimeEnvironment.getApplication(), recorder, options).also { it.setDiscoveryEventListener(recorder) }

/**
 * A STUN server on the tests' network at 10.77.0.1:[port]. It answers each binding request with
 * the sender's address and its port plus [shift], as a NAT or proxy that maps one local port anew
 * for each server does.
 */
fun stunServer(port: Int, shift: Int) = DatagramSocket(port, InetAddress.getByName("10.77.0.1")).also { socket ->
    thread(isDaemon = true) {
        val request = DatagramPacket(ByteArray(1500), 1500)
        while (runCatching { socket.receive(request) }.isSuccess) {
            // Binding success with the request's cookie and transaction id, then XOR-MAPPED-ADDRESS.
            val response = ByteBuffer.allocate(32).putShort(0x0101).putShort(12).put(request.data, 4, 16)
                .putShort(0x0020).putShort(8).putShort(1).putShort(((request.port + shift) xor 0x2112).toShort())
                .putInt(ByteBuffer.wrap(request.address.address).int xor 0x2112A442)
            socket.send(DatagramPacket(response.array(), 32, request.socketAddress))
        }
    }
}

/** A tracker's offer message from [peerId]: a data channel offer whose peer never answers checks. */
fun offerWithoutCandidates(peerId: String): String {
    val sdp = listOf(
        "v=0", "o=- 1 1 IN IP4 127.0.0.1", "s=-", "t=0 0", "a=group:BUNDLE 0",
        "m=application 9 UDP/DTLS/SCTP webrtc-datachannel", "c=IN IP4 0.0.0.0",
        "a=ice-ufrag:peer", "a=ice-pwd:passwordpasswordpassword",
        "a=fingerprint:sha-256 " + List(32) { "%02X".format(it) }.joinToString(":"),
        "a=setup:actpass", "a=mid:0", "a=sctp-port:5000",
    ).joinToString("\r\n", postfix = "\r\n")
    val offer = JsonObject()
    offer.addProperty("type", "offer")
    offer.addProperty("offer_id", "offer-of-$peerId")
    offer.addProperty("sdp", sdp)
    val message = JsonObject()
    message.addProperty("action", "offer")
    message.addProperty("peer_id", peerId)
    message.addProperty("info_hash", "swarm")
    message.add("offer", offer)
    return message.toString()
}
