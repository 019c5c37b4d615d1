/*
 * Lists the outcomes a peer connection can report, plus sending to the tracker.
 */
package com.npaw.p2p.models.webrtc

internal enum class PeerConnectionEvent {
    PEER_CONNECTED,
    PEER_DISCONNECTED,
    CONNECTION_FAILED,
    SEND_TO_TRACKER
}
