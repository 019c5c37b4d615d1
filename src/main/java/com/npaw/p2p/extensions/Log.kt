package com.npaw.p2p.extensions

import com.npaw.shared.extensions.Logger

object Log {
    val p2p: Logger
        get() = com.npaw.shared.extensions.Log.p2p

    /**
     * This extension is a member, so it is usable only where this object is in scope.
     */
    val com.npaw.shared.extensions.Log.p2p: Logger
        get() = p2pLogger
}
