package com.npaw.p2p.extensions

import com.npaw.shared.extensions.Logger

/**
 * This single top-level instance is initialised once, when the file's class first loads.
 */
internal val p2pLogger = Logger("NPAW-P2P")
