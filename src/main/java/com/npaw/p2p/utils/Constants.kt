/*
 * Holds the action names used in tracker WebSocket messages, grouped under WSActionType.
 */
package com.npaw.p2p.utils

internal object Constants {

    object WSActionType {
        // WS Actions
        const val JOIN = "join"
        const val OFFER = "offer"
        const val ANSWER = "answer"
        const val CANDIDATES = "candidates"
    }

}
