/*
 * Names the two data-channel events: data received and the channel opened.
 */
package com.npaw.p2p.models.webrtc

internal enum class PeerDataEvent {
    P2P_DATA_RECEIVED,
    DATA_CHANNEL_OPENED,
}
