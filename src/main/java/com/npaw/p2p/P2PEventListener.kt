/*
 * Callback contract for offers with an interval and for the end of discovery.
 */
package com.npaw.p2p

import com.google.gson.JsonObject

interface P2PEventListener {
    fun onOffer(json: JsonObject?, interval: Int)
    fun onDiscoveryEnded(discoveryTime: Long?)
}
