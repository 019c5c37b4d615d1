/*
 * Event kinds that WSCommunication hands to its callback, each with a text.
 */
package com.npaw.p2p.tracker

internal enum class WSEventType {
    CONNECTED,
    DATA,
    ERROR,
    CLOSED,
    WARNING,
}
