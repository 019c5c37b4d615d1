/*
 * Makes one module-wide Logger tagged NPAW-P2P reachable through the Log object.
 */
package com.npaw.p2p.extensions

import com.npaw.shared.extensions.Logger

internal val p2pLogger = Logger("NPAW-P2P")

object Log {
    val p2p: Logger
        get() = com.npaw.shared.extensions.Log.p2p

    // This extension property is declared inside the object, so only code in that scope can use
    // it.
    val com.npaw.shared.extensions.Log.p2p: Logger
        get() = p2pLogger
}
