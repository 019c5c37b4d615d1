/*
 * Holds the plugin version as a compile-time constant string.
 */
package com.npaw.p2p

class P2PPluginInfo {
    companion object {
        const val VERSION = "1.0.0"
    }
}
