/*
 * Turns ICE candidate data into objects. A JSON signalling object with id, label and candidate
 * fields becomes a WebRTC IceCandidate. An SDP candidate line is matched against a regular
 * expression, and a Candidate is built from it.
 */
package com.npaw.p2p.utils

import com.google.gson.JsonObject
import com.npaw.p2p.models.webrtc.Candidate
import java.util.regex.Pattern
import org.webrtc.IceCandidate

internal object IceCandidateUtil {

    /**
     * A missing field makes get return null, so the following asString or asInt call throws.
     */
    fun parse(json: JsonObject): IceCandidate {
        return IceCandidate(
                json["id"].asString,
                json["label"].asInt,
                json["candidate"].asString
        )
    }

    /**
     * Returns null when nothing matches. find lets the candidate sit inside a longer line, with or
     * without the a= prefix.
     */
    fun parse(iceCandidate: String): Candidate? {
        val matcher = ICE_CANDIDATE_PATTERN.matcher(iceCandidate)

        return if (matcher.find()) {
            // Group 6 is the port after the address and group 9 the optional rport. Either one
            // missing gives 0, so a host candidate with no raddr part gives relPort 0.
            val port = matcher.group(6)?.toIntOrNull() ?: 0
            val relPort = matcher.group(9)?.toIntOrNull() ?: 0
            Candidate(
                    null,
                    0,
                    null,
                    0,
                    null,
                    port,
                    null,
                    null,
                    relPort,
                    0
            )
        } else {
            null
        }
    }

    private const val ICE_CANDIDATE_REGEX = """(?:a=)?candidate:([a-zA-Z0-9+/]+)\s([0-9]{1,5})\s([0-9a-zA-Z\-.!%*_+`'~]+)\s([0-9]{1,10})\s([0-9]{1,3}\.[0-9]{1,3}\.[0-9]{1,3}\.[0-9]{1,3}|:?(?:[0-9a-fA-F]{0,4}:?)+)\s([0-9]{1,5})\styp\s([0-9a-zA-Z\-.!%*_+`'~]+)(?:\sraddr\s([0-9]{1,3}\.[0-9]{1,3}\.[0-9]{1,3}\.[0-9]{1,3}|:?(?:[0-9a-fA-F]{0,4}:?)+)\srport\s([0-9]{1,5}))?(?:\sgeneration\s(\d+))?"""
    private val ICE_CANDIDATE_PATTERN: Pattern = Pattern.compile(ICE_CANDIDATE_REGEX)

}
