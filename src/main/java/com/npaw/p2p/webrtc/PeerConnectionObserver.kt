/*
 * Provides a base WebRTC peer connection observer in which each implemented callback either writes
 * a debug line through Log.p2p or does nothing. Overrides stay open, so a subclass can replace
 * just the callbacks it needs. The base state is kept nowhere.
 */
package com.npaw.p2p.webrtc

import com.npaw.p2p.extensions.Log
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver

open class PeerConnectionObserver : PeerConnection.Observer {

    override fun onSignalingChange(signalingState: PeerConnection.SignalingState) {
        Log.p2p.debug("SignalingChange: $signalingState")
    }

    override fun onIceConnectionChange(iceConnectionState: PeerConnection.IceConnectionState) {
        Log.p2p.debug("IceConnectionChange: $iceConnectionState")
    }

    override fun onStandardizedIceConnectionChange(newState: PeerConnection.IceConnectionState) {
        Log.p2p.debug("StandardizedIceConnectionChange: $newState")
    }

    /**
     * Unlike the ICE state callbacks, the overall connection state is not logged.
     */
    override fun onConnectionChange(connectionState: PeerConnection.PeerConnectionState) {
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        Log.p2p.debug("IceConnectionReceivingChange: $receiving")
    }

    /**
     * Only the event is logged, not which candidates went, so null entries in the vararg are never
     * touched.
     */
    override fun onIceCandidatesRemoved(vararg iceCandidates: IceCandidate?) {
        Log.p2p.debug("IceCandidatesRemoved")
    }

    override fun onIceGatheringChange(iceGatheringState: PeerConnection.IceGatheringState) {
    }

    /**
     * Only the remote side of the new selected pair is logged.
     */
    override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent) {
        Log.p2p.debug("SelectedCandidatePairChanged: ${event.remote}")
    }

    /**
     * Locally gathered candidates go nowhere unless a subclass overrides this.
     */
    override fun onIceCandidate(iceCandidate: IceCandidate) {
    }

    override fun onAddStream(mediaStream: MediaStream) {
        Log.p2p.debug("StreamAdded")
    }

    override fun onRemoveStream(mediaStream: MediaStream) {
        Log.p2p.debug("StreamRemoved")
    }

    /**
     * Data channels opened by the remote peer are ignored unless overridden.
     */
    override fun onDataChannel(dataChannel: DataChannel) {
    }

    override fun onRenegotiationNeeded() {
        Log.p2p.debug("RenegotiationNeeded")
    }

    override fun onTrack(transceiver: RtpTransceiver) {
    }

    // Called when a receiver and its track are created.
    override fun onAddTrack(rtpReceiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
    }
}
