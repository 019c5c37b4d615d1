/*
 * Wraps one native WebRTC peer connection that exchanges binary data with another peer, on either
 * the offering or the answering side. connect builds the native connection, opens a data channel
 * when this side initiates, and prepares the SDP observer; offer or createAnswer then produce the
 * local description, which suspending callers await through a job. Remote ICE candidates are
 * queued until both descriptions are set, then flushed from onSetSuccess. Native state changes,
 * local candidates and channel messages go to the two callbacks given at construction, and a
 * disconnect or failure closes and frees the native objects.
 */
package com.npaw.p2p.webrtc

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.npaw.p2p.extensions.Log
import com.npaw.p2p.models.webrtc.Candidate
import com.npaw.p2p.models.webrtc.Offer
import com.npaw.p2p.models.webrtc.PeerConnectionEvent
import com.npaw.p2p.models.webrtc.PeerDataEvent
import com.npaw.p2p.utils.Constants
import com.npaw.p2p.utils.IceCandidateUtil
import java.nio.ByteBuffer
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * onPeerConnectionEvent gets the event, the remote peer id (an empty string for tracker messages
 * sent before the id is known) and an optional JSON payload; onPeerDataEvent gets data events with
 * the payload buffer and this instance.
 */
class PeerConnection internal constructor(
    private val offerId: String,
    private val isInitiator: Boolean,
    private var iceServers: List<org.webrtc.PeerConnection.IceServer>,
    private val onPeerConnectionEvent: (PeerConnectionEvent, String, JsonObject?) -> Unit,
    internal val onPeerDataEvent: (PeerDataEvent, ByteBuffer?, PeerConnection) -> Unit
) {

    /**
     * Remote peer id, set from outside; connection events other than SEND_TO_TRACKER are emitted
     * only while it is non-null.
     */
    var id: String? = null

    private var peerConnection: org.webrtc.PeerConnection? = null

    private var localDataChannel: DataChannel? = null
    /**
     * Channel opened by the remote side and delivered in onDataChannel; the answering side sends
     * through it.
     */
    internal var remoteDataChannel: DataChannel? = null

    /**
     * Set in onCreateSuccess; reading it before createdSdpJob completes would throw, which is why
     * offer and getSdpDescription join the job first.
     */
    private lateinit var localSdp: SessionDescription
    private var sdpObserver: SdpObserver? = null
    private var sdpMediaConstraints: MediaConstraints? = null
    /**
     * Remote candidates that arrived before both descriptions were set.
     */
    private val iceCandidatesQueue = mutableListOf<IceCandidate>()
    /**
     * Every gathered local candidate, kept for the related-port check once gathering completes.
     */
    private val localCandidates = mutableListOf<IceCandidate>()
    /**
     * Mirrors the native connection state as reported to onConnectionChange; read by isConnected.
     */
    private var connectionStatus: PeerConnectionStatus = PeerConnectionStatus.NEW
    /**
     * Created in createSdpObserver, so connect must run before offer or getSdpDescription; it is
     * completed by the first successful offer or answer creation.
     */
    private lateinit var createdSdpJob: CompletableJob

    /**
     * Becomes true after the first flush, after which remote candidates skip the queue.
     */
    private var addIceImmediately = false
    /**
     * Start of connect, used to compute connectTime when the state reaches CONNECTED.
     */
    private var connectStartTime: Long = 0

    /**
     * The order matters: the data channel needs the native connection, and only the initiating
     * side creates one, while the answering side receives the remote one through onDataChannel.
     */
    fun connect(factory: PeerConnectionFactory, infoHash: String) {
        connectStartTime = System.currentTimeMillis()
        createPeerConnection(factory, infoHash)
        if (isInitiator) {
            createDataChannel()
        }
        createSdpObserver()
    }

    private fun createPeerConnection(factory: PeerConnectionFactory, infoHash: String) {
        val rtcConfig = org.webrtc.PeerConnection.RTCConfiguration(iceServers)

        val observer = object : PeerConnectionObserver() {

            override fun onConnectionChange(connectionState: org.webrtc.PeerConnection.PeerConnectionState) {
                when (connectionState) {
                    org.webrtc.PeerConnection.PeerConnectionState.NEW -> connectionStatus = PeerConnectionStatus.NEW
                    org.webrtc.PeerConnection.PeerConnectionState.CONNECTING -> connectionStatus = PeerConnectionStatus.CONNECTING
                    org.webrtc.PeerConnection.PeerConnectionState.CONNECTED -> {
                        connectionStatus = PeerConnectionStatus.CONNECTED
                        // For example, reaching CONNECTED 1500 ms after connect puts connectTime
                        // 1500 in the PEER_CONNECTED payload.
                        id?.let {
                            val json = JsonObject()
                            json.addProperty("connectTime", System.currentTimeMillis() - connectStartTime)
                            onPeerConnectionEvent(PeerConnectionEvent.PEER_CONNECTED, it, json)
                        }
                    }
                    org.webrtc.PeerConnection.PeerConnectionState.DISCONNECTED -> {
                        connectionStatus = PeerConnectionStatus.DISCONNECTED
                        id?.let {
                            onPeerConnectionEvent(PeerConnectionEvent.PEER_DISCONNECTED, it, null)
                        }
                        // close nulls peerConnection and both channels, so later send or
                        // addIceCandidate calls on this instance do nothing.
                        close()
                    }
                    org.webrtc.PeerConnection.PeerConnectionState.FAILED -> {
                        connectionStatus = PeerConnectionStatus.FAILED
                        id?.let {
                            onPeerConnectionEvent(PeerConnectionEvent.CONNECTION_FAILED, it, null)
                        }
                        close()
                    }
                    org.webrtc.PeerConnection.PeerConnectionState.CLOSED -> connectionStatus = PeerConnectionStatus.CLOSED
                }
                Log.p2p.debug("onConnectionChange: $connectionState")
            }

            override fun onIceGatheringChange(iceGatheringState: org.webrtc.PeerConnection.IceGatheringState) {
                Log.p2p.debug("onIceGatheringChange: $iceGatheringState")
                if (org.webrtc.PeerConnection.IceGatheringState.COMPLETE == iceGatheringState) {
                    // Groups the gathered local candidates by their related port. Host candidates
                    // have none (parsed as 0), so they are left out.
                    val portToCandidates = mutableMapOf<Any?, MutableList<Candidate>>()
                    for (iceCandidate in localCandidates) {
                        val data = IceCandidateUtil.parse(iceCandidate.sdp) ?: continue
                        if (data.relPort == 0) continue
                        portToCandidates.getOrPut(data.relPort) { mutableListOf() }.add(data)
                    }

                    // For example, two candidates sharing related port 50000 form one list of size
                    // 2, so proxy becomes true; one candidate per related port leaves it false.
                    var proxy = false
                    for (iceCandidates in portToCandidates.values) {
                        if (iceCandidates.size > 1) {
                            proxy = true
                            break
                        }
                    }

                    // Reported as CONNECTION_FAILED, but unlike the FAILED state this branch does
                    // not call close.
                    if (proxy) {
                        id?.let {
                            onPeerConnectionEvent(PeerConnectionEvent.CONNECTION_FAILED, it, null)
                        }
                    }
                }
            }

            // Each local candidate is sent as soon as it is gathered, wrapped in a one-element
            // candidates array, for the tracker to relay via SEND_TO_TRACKER.
            override fun onIceCandidate(iceCandidate: IceCandidate) {
                localCandidates.add(iceCandidate)

                val candidateObject = JsonObject()
                candidateObject.addProperty("action", Constants.WSActionType.CANDIDATES)
                candidateObject.addProperty("offer_id", offerId)
                candidateObject.addProperty("info_hash", infoHash)
                // Without a known peer id, the to_peer_id field is omitted and the event carries
                // an empty id.
                if (id != null) {
                    candidateObject.addProperty("to_peer_id", id)
                }

                val candidateJson = JsonObject()
                candidateJson.addProperty("type", "candidate")
                candidateJson.addProperty("label", iceCandidate.sdpMLineIndex)
                candidateJson.addProperty("id", iceCandidate.sdpMid)
                candidateJson.addProperty("candidate", iceCandidate.sdp)

                val candidateArray = JsonArray()
                candidateArray.add(candidateJson)
                candidateObject.add("candidates", candidateArray)
                Log.p2p.debug("sending candidate to id $id $candidateObject")

                onPeerConnectionEvent(PeerConnectionEvent.SEND_TO_TRACKER, id ?: "", candidateObject)
            }

            override fun onDataChannel(dataChannel: DataChannel) {
                remoteDataChannel = dataChannel
                remoteDataChannel?.let { channel ->
                    channel.registerObserver(object : DataChannel.Observer {
                        override fun onBufferedAmountChange(previousAmount: Long) { Log.p2p.verbose("dataChannel: onBufferedAmountChange: $previousAmount") }

                        override fun onStateChange() {
                            Log.p2p.debug("onStateChange: remote data channel state: ${remoteDataChannel?.state()}")
                            // This observer and the local one both report DATA_CHANNEL_OPENED only
                            // when the state is OPEN; other states are only logged.
                            if (dataChannel.state() == DataChannel.State.OPEN) {
                                onPeerDataEvent(PeerDataEvent.DATA_CHANNEL_OPENED, null, this@PeerConnection)
                            }
                        }

                        override fun onMessage(buffer: DataChannel.Buffer) {
                            Log.p2p.verbose("Received message")
                            onPeerDataEvent(PeerDataEvent.P2P_DATA_RECEIVED, buffer.data, this@PeerConnection)
                        }
                    })
                }
            }
        }
        peerConnection = factory.createPeerConnection(rtcConfig, observer)
    }

    private fun createDataChannel() {
        // Uses default Init options; the remote peer receives this channel through its own
        // onDataChannel callback.
        localDataChannel = peerConnection?.createDataChannel("dataChannel", DataChannel.Init())
        localDataChannel?.let { dataChannel ->
            dataChannel.registerObserver(object : DataChannel.Observer {

                override fun onBufferedAmountChange(previousAmount: Long) {
                    Log.p2p.verbose("dataChannel: onBufferedAmountChange: $previousAmount")
                }

                override fun onStateChange() {
                    Log.p2p.debug("dataChannel: onStateChange: ${localDataChannel?.state()}")
                    if (localDataChannel?.state() == DataChannel.State.OPEN) {
                        onPeerDataEvent(PeerDataEvent.DATA_CHANNEL_OPENED, null, this@PeerConnection)
                    }
                }

                override fun onMessage(buffer: DataChannel.Buffer) {
                    onPeerDataEvent(PeerDataEvent.P2P_DATA_RECEIVED, buffer.data, this@PeerConnection)
                }
            })
        }
    }

    private fun createSdpObserver() {
        createdSdpJob = Job()

        sdpMediaConstraints = MediaConstraints()
        // iceRestart is added as a mandatory constraint to every offer and answer created with
        // these constraints.
        sdpMediaConstraints?.mandatory?.add(MediaConstraints.KeyValuePair("iceRestart", "true"))

        sdpObserver = object : SdpObserver {

            override fun onCreateFailure(error: String) { Log.p2p.error("Sdp onCreateFailure: $error") }
            override fun onSetFailure(error: String) { Log.p2p.error("Sdp onSetFailure: $error") }

            // The same observer is passed to setLocalDescription, so that call's success also
            // lands in onSetSuccess below.
            override fun onCreateSuccess(sdp: SessionDescription) {
                Log.p2p.debug("Sdp onCreateSuccess")
                peerConnection?.setLocalDescription(this, sdp)
                localSdp = sdp
                // Completing the job releases any offer or getSdpDescription caller suspended in
                // join; later completions have no effect.
                createdSdpJob.complete()
            }

            // Fires after each successful set of either description, and the checks make the flush
            // wait until both are in place: the initiator sets its local offer first and flushes
            // once the remote answer is set, while the answerer sets the remote offer first and
            // flushes once its own answer is set as local.
            override fun onSetSuccess() {
                if (isInitiator) {
                    if (peerConnection?.remoteDescription != null) {
                        flushCandidatesQueue()
                    }
                } else {
                    if (peerConnection?.localDescription != null) {
                        flushCandidatesQueue()
                    }
                }
            }
        }
    }

    /**
     * Candidates that arrive before the flush wait in iceCandidatesQueue, because the native
     * connection can only apply a candidate once the descriptions are set.
     */
    fun addIceCandidate(iceCandidate: IceCandidate) {
        if (addIceImmediately) {
            peerConnection?.addIceCandidate(iceCandidate)
        } else {
            iceCandidatesQueue.add(iceCandidate)
        }
    }

    private fun flushCandidatesQueue() {
        Log.p2p.debug("flushing candidates")
        // Queued candidates are applied in arrival order.
        iceCandidatesQueue.forEach { candidate ->
            peerConnection?.addIceCandidate(candidate)
        }
        addIceImmediately = true
    }

    internal suspend fun offer(): Offer {
        // Starts asynchronous offer creation; the result arrives in onCreateSuccess, which sets
        // localSdp and completes the job joined next.
        peerConnection?.createOffer(sdpObserver, sdpMediaConstraints)
        createdSdpJob.join()
        return Offer(offerId, localSdp.description)
    }

    /**
     * On the answering side this follows createAnswer and suspends until the answer exists.
     */
    suspend fun getSdpDescription(): String {
        createdSdpJob.join()
        return localSdp.description
    }

    /**
     * Success triggers onSetSuccess, which may flush queued candidates; a null sdp is passed
     * through as is.
     */
    fun setRemoteDescription(sdp: SessionDescription?) {
        peerConnection?.setRemoteDescription(sdpObserver, sdp)
    }

    /**
     * The remote offer must already be set through setRemoteDescription; the answer then goes
     * through onCreateSuccess the same way an offer does.
     */
    fun createAnswer() {
        peerConnection?.createAnswer(sdpObserver, sdpMediaConstraints)
    }

    enum class PeerConnectionStatus {
        NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED
    }

    /**
     * Only CONNECTED counts, so CONNECTING or DISCONNECTED give false.
     */
    fun isConnected(): Boolean = connectionStatus == PeerConnectionStatus.CONNECTED

    /**
     * Each side sends on the channel it holds: the initiator on the one it created, the answerer
     * on the one it received; if that channel is null, nothing is sent.
     */
    fun send(byteBuffer: ByteBuffer, isBinary: Boolean) {
        if (isInitiator) {
            localDataChannel?.send(DataChannel.Buffer(byteBuffer, isBinary))
        } else {
            remoteDataChannel?.send(DataChannel.Buffer(byteBuffer, isBinary))
        }
    }

    /**
     * Closes the connection, then frees its native objects and those of its data channels. The
     * fields are cleared, so a later call does nothing.
     */
    fun close() {
        peerConnection?.close()
        for (dataChannel in listOfNotNull(localDataChannel, remoteDataChannel)) {
            dataChannel.unregisterObserver()
            dataChannel.dispose()
        }
        peerConnection?.dispose()
        localDataChannel = null
        remoteDataChannel = null
        peerConnection = null
    }
}
