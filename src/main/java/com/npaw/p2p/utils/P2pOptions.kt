/*
 * Mutable settings for a P2P session: account and video identity, tracker URL, peer and offer
 * limits, offer timeout and ICE servers.
 */
package com.npaw.p2p.utils

data class P2pOptions(
        var accountCode: String = "",
        var token: String? = null,
        var videoId: String? = null,
        var trackerUrl: String? = "wss://p2p-tracker.example/webrtc",
        var maxPeers: Int = 8,
        var offersPerAnnounce: Int = 4,
        var offerTimeout: Int = 15,
        var iceServers: String? = null
)
