/*
 * Abstract receiver for peer data and connection lifecycle callbacks; subclasses must implement
 * all six, since none has a default.
 */
package com.npaw.p2p.data

import com.npaw.p2p.webrtc.PeerConnection
import java.nio.ByteBuffer

abstract class PeerDataManager {
    abstract fun onData(sender: PeerConnection, buffer: ByteBuffer)
    abstract fun connectedPeer(peer: PeerConnection)
    /**
     * Disconnection passes only the peer id, not the connection object.
     */
    abstract fun disconnectedPeer(peerId: String)
    abstract fun onDataChannelOpened(peer: PeerConnection)
    abstract fun onConnect(connectTime: Long?)
    abstract fun onJoined()
}
