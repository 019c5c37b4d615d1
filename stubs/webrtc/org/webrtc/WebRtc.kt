// Stand-in for the Android WebRTC API (org.webrtc), whose build ships native code for Android
// alone: the members this library calls, each handing the real work to the served package
// webrtc-java (dev.onvoid.webrtc). Offers, answers, ICE candidates, data channels and state
// callbacks are mapped one to one; the enums list their states in the order both APIs share.
package org.webrtc

import android.content.Context
import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelBuffer
import dev.onvoid.webrtc.RTCDataChannelInit
import dev.onvoid.webrtc.RTCDataChannelObserver
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceConnectionState
import dev.onvoid.webrtc.RTCIceGatheringState
import dev.onvoid.webrtc.RTCIceServer
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.RTCSignalingState
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule
import java.nio.ByteBuffer

private inline fun <reified E : Enum<E>> Enum<*>.mapped(): E = enumValues<E>()[ordinal]

class PeerConnectionFactory private constructor() {
    private val factory = dev.onvoid.webrtc.PeerConnectionFactory(HeadlessAudioDeviceModule())

    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createPeerConnection(configuration: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? {
        val rtcConfiguration = RTCConfiguration()
        rtcConfiguration.iceServers = configuration.iceServers.map { server -> RTCIceServer().also { it.urls = server.urls } }
        return factory.createPeerConnection(rtcConfiguration, ObserverAdapter(observer))?.let { PeerConnection(it) }
    }

    /**
     * No selected-candidate-pair, stream or track events are forwarded, so those Observer methods
     * are never called in this stub, whereas Android's PeerConnection does call them.
     */
    private class ObserverAdapter(private val observer: PeerConnection.Observer) : PeerConnectionObserver {
        override fun onSignalingChange(state: RTCSignalingState) = observer.onSignalingChange(state.mapped())
        override fun onConnectionChange(state: RTCPeerConnectionState) = observer.onConnectionChange(state.mapped())
        override fun onIceConnectionChange(state: RTCIceConnectionState) = observer.onIceConnectionChange(state.mapped())
        override fun onStandardizedIceConnectionChange(state: RTCIceConnectionState) =
            observer.onStandardizedIceConnectionChange(state.mapped())
        override fun onIceConnectionReceivingChange(receiving: Boolean) = observer.onIceConnectionReceivingChange(receiving)
        override fun onIceGatheringChange(state: RTCIceGatheringState) = observer.onIceGatheringChange(state.mapped())
        override fun onIceCandidate(candidate: RTCIceCandidate) = observer.onIceCandidate(IceCandidate(candidate))
        override fun onIceCandidatesRemoved(candidates: Array<RTCIceCandidate>) =
            observer.onIceCandidatesRemoved(*candidates.map(::IceCandidate).toTypedArray())
        override fun onDataChannel(dataChannel: RTCDataChannel) = observer.onDataChannel(DataChannel(dataChannel))
        override fun onRenegotiationNeeded() = observer.onRenegotiationNeeded()
    }

    companion object {
        /** webrtc-java loads its native library when its factory class loads. */
        @JvmStatic fun initialize(options: InitializationOptions) {}

        @JvmStatic fun builder() = Builder()
    }
}

class PeerConnection internal constructor(private val connection: RTCPeerConnection) {
    interface Observer {
        fun onSignalingChange(signalingState: SignalingState)
        fun onIceConnectionChange(iceConnectionState: IceConnectionState)
        fun onStandardizedIceConnectionChange(newState: IceConnectionState)
        fun onConnectionChange(connectionState: PeerConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceCandidatesRemoved(vararg iceCandidates: IceCandidate?)
        fun onIceGatheringChange(iceGatheringState: IceGatheringState)
        fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent)
        fun onIceCandidate(iceCandidate: IceCandidate)
        fun onAddStream(mediaStream: MediaStream)
        fun onRemoveStream(mediaStream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onTrack(transceiver: RtpTransceiver)
        fun onAddTrack(rtpReceiver: RtpReceiver, mediaStreams: Array<out MediaStream>)
    }

    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    class IceServer private constructor(internal val urls: List<String>) {
        class Builder internal constructor(private val urls: List<String>) {
            fun createIceServer() = IceServer(urls)
        }

        companion object {
            @JvmStatic fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>)

    // Android's close() may be called again; webrtc-java's throws then, and nothing may follow it.
    @Volatile private var closed = false
    private val open get() = if (closed) null else connection

    val localDescription: SessionDescription? get() = open?.localDescription?.let(::SessionDescription)
    val remoteDescription: SessionDescription? get() = open?.remoteDescription?.let(::SessionDescription)

    /**
     * init is ignored and every channel gets webrtc-java's default settings, unlike Android, which
     * applies the ordering, retransmit and id settings carried in DataChannel.Init.
     */
    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel? =
        open?.createDataChannel(label, RTCDataChannelInit())?.let(::DataChannel)

    fun createOffer(observer: SdpObserver?, constraints: MediaConstraints?) {
        val options = RTCOfferOptions()
        options.iceRestart = constraints?.mandatory?.any { it.key == "iceRestart" && it.value == "true" } == true
        open?.createOffer(options, created(observer))
    }

    /**
     * The constraints are ignored here and the answer uses webrtc-java's defaults, whereas Android
     * passes them on to the native layer.
     */
    fun createAnswer(observer: SdpObserver?, constraints: MediaConstraints?) {
        open?.createAnswer(RTCAnswerOptions(), created(observer))
    }

    fun setLocalDescription(observer: SdpObserver?, sdp: SessionDescription?) {
        open?.setLocalDescription(sdp!!.rtc(), set(observer))
    }

    fun setRemoteDescription(observer: SdpObserver?, sdp: SessionDescription?) {
        open?.setRemoteDescription(sdp!!.rtc(), set(observer))
    }

    /**
     * This returns true whenever the connection is still open, whatever becomes of the candidate,
     * while Android's returns the native layer's result.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        open?.addIceCandidate(RTCIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp)) ?: return false
        return true
    }

    @Synchronized
    fun close() {
        if (!closed) connection.close()
        closed = true
    }

    /** webrtc-java's close() frees the native connection as well. */
    fun dispose() = close()

    private fun created(observer: SdpObserver?) = object : CreateSessionDescriptionObserver {
        override fun onSuccess(description: RTCSessionDescription) { observer?.onCreateSuccess(SessionDescription(description)) }
        override fun onFailure(error: String) { observer?.onCreateFailure(error) }
    }

    private fun set(observer: SdpObserver?) = object : SetSessionDescriptionObserver {
        override fun onSuccess() { observer?.onSetSuccess() }
        override fun onFailure(error: String) { observer?.onSetFailure(error) }
    }
}

class DataChannel internal constructor(private val channel: RTCDataChannel) {
    class Init

    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    fun registerObserver(observer: Observer) = channel.registerObserver(object : RTCDataChannelObserver {
        override fun onBufferedAmountChange(previousAmount: Long) = observer.onBufferedAmountChange(previousAmount)
        override fun onStateChange() = observer.onStateChange()
        override fun onMessage(buffer: RTCDataChannelBuffer) = observer.onMessage(Buffer(buffer.data, buffer.binary))
    })

    fun state(): State = channel.state.mapped()

    fun send(buffer: Buffer): Boolean = runCatching { channel.send(RTCDataChannelBuffer(buffer.data, buffer.binary)) }.isSuccess

    fun unregisterObserver() = channel.unregisterObserver()

    fun dispose() = channel.dispose()
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    internal constructor(description: RTCSessionDescription) : this(description.sdpType.mapped(), description.sdp)

    internal fun rtc() = RTCSessionDescription(type.mapped<RTCSdpType>(), description)

    enum class Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;

        companion object {
            @JvmStatic fun fromCanonicalForm(canonical: String) = valueOf(canonical.uppercase())
        }
    }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String) {
    internal constructor(candidate: RTCIceCandidate) : this(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp)
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class MediaConstraints {
    @JvmField val mandatory = mutableListOf<KeyValuePair>()

    class KeyValuePair(val key: String, val value: String)
}

class CandidatePairChangeEvent(@JvmField val remote: IceCandidate)

class MediaStream

class RtpReceiver

class RtpTransceiver
