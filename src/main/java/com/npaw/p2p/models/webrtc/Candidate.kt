/*
 * Holds the fields of one WebRTC ICE candidate; the numeric fields use Number, so any numeric type
 * fits.
 */
package com.npaw.p2p.models.webrtc

internal data class Candidate(
    val foundation: String?,
    val componentId: Number,
    val transport: String?,
    val priority: Number,
    val connectionAddress: String?,
    val port: Number,
    val candidateType: String?,
    val relAddress: String?,
    val relPort: Number,
    val generation: Number
)
