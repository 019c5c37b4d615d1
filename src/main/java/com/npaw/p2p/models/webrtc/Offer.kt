/*
 * Pairs an identifier with SDP text for one WebRTC offer.
 */
package com.npaw.p2p.models.webrtc

internal data class Offer(val id: String, val sdp: String)
