/*
 * Finds and keeps WebRTC peers for one media resource, using a WebSocket tracker to exchange
 * offers, answers and ICE candidates. start() builds the socket and the peer connection factory;
 * when the socket reports CONNECTED, join() sends the resource's info hash, and an "ok" reply
 * starts a fixed-rate task that sends batches of offers. Incoming tracker messages are routed by
 * their "action": foreign offers are answered, answers bind a sent offer to a remote peer id, and
 * candidates go to the matching connection. Connections live in sentOffers (by offer id) until
 * bound, then in peersMap (by remote peer id), and peer events and data are forwarded to
 * peerDataManager.
 */
package com.npaw.p2p

import android.content.Context
import android.net.Uri
import android.os.Build
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.npaw.p2p.data.PeerDataManager
import com.npaw.p2p.extensions.Log
import com.npaw.p2p.models.webrtc.Offer
import com.npaw.p2p.models.webrtc.PeerConnectionEvent
import com.npaw.p2p.models.webrtc.PeerDataEvent
import com.npaw.p2p.tracker.WSCommunication
import com.npaw.p2p.tracker.WSEventType
import com.npaw.p2p.utils.Constants
import com.npaw.p2p.utils.IceCandidateUtil
import com.npaw.p2p.utils.P2pOptions
import com.npaw.p2p.utils.StringUtil
import com.npaw.p2p.webrtc.PeerConnection
import java.net.URI
import java.nio.ByteBuffer
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.java_websocket.exceptions.WebsocketNotConnectedException
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription

/**
 * The ICE server list is built once here, and an empty tracker URL is replaced inside the shared
 * options object itself.
 */
class P2pManager(private val context: Context, private val peerDataManager: PeerDataManager, val options: P2pOptions) {
    /**
     * Random id for this client, stamped onto every outgoing tracker message by sendWsMessage.
     */
    var peerId: String? = StringUtil.randomId()
    /**
     * Written from the caller's thread, the socket thread, timer threads and peer callbacks;
     * FAILED is also set when start() throws.
     */
    var state = ConnectionState.NEW
    enum class ConnectionState {
        NEW,
        CONNECTING,
        CONNECTED,
        FAILED
    }
    /**
     * Connections this side offered, keyed by offer id. An entry leaves when its answer arrives
     * (moving to peersMap), when its timeout fires unconnected, or in disconnectPeers. It is a
     * concurrent map because timer threads, coroutines and socket callbacks all touch it.
     */
    internal var sentOffers: MutableMap<String, PeerConnection>? = ConcurrentHashMap()

    private val iceServers = mutableListOf<org.webrtc.PeerConnection.IceServer>()
    private val gson = Gson()
    /**
     * Seconds between offer batches, also passed to the listener with each received offer;
     * startOffering raises it to the tracker's interval when that is larger.
     */
    private var offerInterval: Int = options.offerTimeout + 10

    private var factory: PeerConnectionFactory? = null
    private var resource: String? = null
    internal var wsCommunication: WSCommunication? = null

    /**
     * Both timers are daemon threads and are cancelled only in destroy(); after that, scheduling
     * on them throws IllegalStateException.
     */
    private val p2pOfferingTimer = Timer("P2pOfferingTimer", true)
    private var offeringTask: TimerTask? = null
    private val offerTimeoutTimer = Timer("OfferTimeoutTimer", true)

    private var p2PEventListener: P2PEventListener? = null
    /**
     * Set when the socket is configured and ended by the first received offer;
     * getPeerDiscoveryTime subtracts them.
     */
    private var startDiscoveryTime: Long? = null
    private var endDiscoveryTime: Long? = null

    init {
        prepareIceServerList()
        if (options.trackerUrl.isNullOrEmpty()) {
            options.trackerUrl = "wss://p2p-tracker.example/webrtc"
        }
    }
    /**
     * Connections bound to a remote peer, keyed by that peer's id.
     */
    internal var peersMap: MutableMap<String, PeerConnection>? = ConcurrentHashMap()

    private fun prepareIceServerList() {
        // A comma-separated string becomes one IceServer with every URL trimmed, e.g. "stun:a,
        // stun:b" gives the URLs "stun:a" and "stun:b"; without it, two public STUN URLs are used.
        val iceServers = options.iceServers
        if (iceServers != null) {
            val iceServer =
                org.webrtc.PeerConnection.IceServer.builder(iceServers.split(",").map(String::trim))
                    .createIceServer()
            this.iceServers.add(iceServer)
        } else {
            val iceServer =
                org.webrtc.PeerConnection.IceServer.builder(listOf("stun:stun.l.google.com:19302", "stun:stun1.l.google.com:19302"))
                    .createIceServer()
            this.iceServers.add(iceServer)
        }
    }

    fun start() {
        try {
            // The socket is built only when none is held, so after stop() clears it a new one is
            // made; building it also restarts the discovery timer.
            if (wsCommunication == null) prepareWSConfig()
            if (wsCommunication != null && !wsCommunication!!.isOpen()) {
                // Created before the socket starts, as its CONNECTED event may already join and
                // make offers.
                initPeerConnectionFactory()
                wsCommunication?.start()
            }
        } catch (e: Exception) {
            state = ConnectionState.FAILED
        } catch (u: UnsatisfiedLinkError) {
            state = ConnectionState.FAILED
        }
    }

    fun stop() {
        disconnectPeers()
        // A normal close is not retried; a used socket can't connect again, so a later
        // start() opens a fresh one.
        wsCommunication?.close(WSCommunication.NORMAL_CLOSURE_STATUS)
        wsCommunication = null
    }

    /**
     * Unlike stop(), this cancels both timers for good, so no further offers or offer timeouts
     * run, and it keeps the socket reference.
     */
    fun destroy() {
        disconnectPeers()
        p2pOfferingTimer.cancel()
        offerTimeoutTimer.cancel()
        wsCommunication?.close(WSCommunication.NORMAL_CLOSURE_STATUS)
    }

    private fun prepareWSConfig() {
        startDiscoveryTimer()
        val uri = Uri.parse(options.trackerUrl)
            .buildUpon()
            .appendQueryParameter("accountCode", options.accountCode)
            .build()

        wsCommunication = WSCommunication(URI(uri.toString()), onWsEvent, Build.VERSION.SDK_INT)
    }

    // Synchronized with handleJoin, so that the tracker's answer sets the state after join() does.
    @Synchronized
    fun join(mediaUrl: String) : ConnectionState {
        // Kept even when the socket is closed, so the CONNECTED event can join with it later.
        resource = mediaUrl
        // CONNECTING only means the join message went out; CONNECTED is set by startOffering once
        // the tracker answers "ok".
        state = if (wsCommunication != null && wsCommunication!!.isOpen()) {
            sendJoin(mediaUrl)
        } else {
            ConnectionState.FAILED
        }
        return state
    }

    /**
     * Runs on the socket's callback thread; on each (re)connection it joins again with the last
     * requested resource.
     */
    private val onWsEvent: (WSEventType, String) -> Unit = { event, data ->
        when (event) {
            WSEventType.CONNECTED -> {
                resource?.let { join(it) }
                Log.p2p.debug(data)
            }
            WSEventType.CLOSED -> Log.p2p.debug(data)
            WSEventType.ERROR -> Log.p2p.debug(data)
            WSEventType.WARNING -> Log.p2p.debug(data)
            WSEventType.DATA -> try {
                val json = gson.fromJson(data, JsonObject::class.java)
                onWsDataReceived(json)
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
            }
        }
    }

    private fun onWsDataReceived(json: JsonObject) {
        Log.p2p.debug("websocket message: $json")
        // Messages without an "action" are dropped, and actions other than the four below fall
        // through with no effect.
        if (json.has("action")) {
            val action = json.get("action").asString
            when (action) {
                Constants.WSActionType.OFFER -> {
                    // Only the first offer ends discovery; the listener then receives the elapsed
                    // milliseconds.
                    if (endDiscoveryTime == null) endDiscoveryTimer()
                    p2PEventListener?.onOffer(json, offerInterval)
                    // Offers are answered in a new coroutine, off the socket thread, and only
                    // while fewer than maxPeers connections are bound.
                    CoroutineScope(Dispatchers.Default).launch {
                        if (peersMap == null || peersMap!!.size < options.maxPeers) {
                            handleOffer(json)
                        }else {
                            Log.p2p.info("received Offer ignored, Peer Max-Size Reached!")
                        }
                    }
                }
                Constants.WSActionType.ANSWER -> handleAnswer(json)
                Constants.WSActionType.CANDIDATES -> handleCandidates(json)
                Constants.WSActionType.JOIN -> handleJoin(json)
            }
        }
    }

    private suspend fun handleOffer(json: JsonObject) {
        val peerId = json.get("peer_id").asJsonPrimitive.asString
        val infoHash = json.get("info_hash").asJsonPrimitive.asString

        // A peer id that is already bound gets no second connection.
        if (peersMap?.containsKey(peerId) == true) {
            Log.p2p.debug("discarding offer, already connected to $peerId")
            return
        }

        val jOffer = json.get("offer").asJsonObject
        val sdp = jOffer.get("sdp").asJsonPrimitive.asString
        val type = jOffer.get("type").asJsonPrimitive.asString
        val offerId = jOffer.get("offer_id").asJsonPrimitive.asString

        val offerSdp = SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp)

        // Built with the sender's offer id and the flag false, where offers made by this side pass
        // true; without a factory, connect is skipped.
        val peer = PeerConnection(offerId, false, iceServers, onPeerConnectionEvent, onPeerDataEvent)
        peer.id = peerId
        factory?.let { peer.connect(it, infoHash) }
        peer.setRemoteDescription(offerSdp)
        peer.createAnswer()

        // Closes any connection stored under this id since the check above, before the new one
        // takes its place.
        peersMap?.get(peerId)?.close()
        peersMap?.put(peerId, peer)
        peerDataManager.connectedPeer(peer)

        // The answer SDP is read after createAnswer and sent with the same offer id, so the remote
        // side can match it in its own sent offers.
        val sdpDescription = peer.getSdpDescription()

        sendWsAnswer(infoHash, peerId, offerId, sdpDescription)
    }

    private fun handleAnswer(json: JsonObject) {
        val peerId = json.get("peer_id").asJsonPrimitive.asString

        val jAnswer = json.get("answer").asJsonObject
        val sdp = jAnswer.get("sdp").asJsonPrimitive.asString
        val type = jAnswer.get("type").asJsonPrimitive.asString
        val offerId = jAnswer.get("offer_id").asJsonPrimitive.asString

        // Answers are matched only by offer id; answers to timed-out or unknown offers are
        // ignored.
        val peer = sentOffers?.get(offerId)
        if (peer == null) {
            Log.p2p.debug("failed to find peer for offer_id $offerId")
            return
        }

        // The offered connection now belongs to the remote peer id; an older connection stored
        // under that id is closed first.
        peer.id = peerId
        peersMap?.get(peerId)?.close()
        peersMap?.put(peerId, peer)
        peerDataManager.connectedPeer(peer)
        sentOffers?.remove(offerId)

        val answerSdp = SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp)

        peer.setRemoteDescription(answerSdp)
    }

    private fun handleCandidates(json: JsonObject) {
        val peerId = json.get("peer_id").asJsonPrimitive.asString

        // Looks up by peer id first, then by offer id, so candidates for an offer that is not yet
        // answered still reach its connection.
        var peer: PeerConnection? = peersMap?.get(peerId)
        if (peer == null) {
            val offerId = json.get("offer_id").asJsonPrimitive.asString
            peer = sentOffers?.get(offerId)
            if (peer == null) {
                Log.p2p.debug("failed to find peer for peer_id $peerId or offer_id $offerId")
                return
            }
        }
        // A missing or non-array "candidates" field adds nothing.
        if (json.has("candidates") && json.get("candidates").isJsonArray) {
            val jCandidates = json.get("candidates").asJsonArray
            for (jCandidate in jCandidates) {
                val iceCandidate = IceCandidateUtil.parse(jCandidate.asJsonObject)
                peer.addIceCandidate(iceCandidate)
            }
        }
    }

    @Synchronized
    private fun handleJoin(json: JsonObject) {
        // A status other than "ok" or "error" leaves the state as it is.
        val status = json.get("status").asString

        if (status == "ok") {
            val interval = json.get("interval").asInt
            val infoHash = json.get("info_hash").asString

            startOffering(interval, infoHash)
        }else if (status == "error") {
            state = ConnectionState.FAILED
        }
    }

    private fun startOffering(interval: Int, infoHash: String) {
        state = ConnectionState.CONNECTED
        peerDataManager.onJoined()
        // For example, offerTimeout 15 and tracker interval 20 give max(20, 25) = 25 seconds.
        offerInterval = max(interval, options.offerTimeout + 10)
        // One offering task at a time: a later join replaces the task of the one before.
        offeringTask?.cancel()
        offeringTask = object : TimerTask(){
            override fun run() {
                CoroutineScope(Dispatchers.Default).launch {
                    if(peersMap == null || peersMap!!.size < options.maxPeers) {
                        // At most four offers per batch, however large offersPerAnnounce is.
                        prepareOffers(infoHash, options.offersPerAnnounce.coerceAtMost(4))
                    } else {
                        Log.p2p.info("won't create new offers, Peer Max-Size Reached!")
                    }
                }
            }
        }
        try {
            // The first batch runs at once, then every offerInterval seconds, e.g. 25 gives a
            // period of 25000 ms.
            p2pOfferingTimer.scheduleAtFixedRate(offeringTask, 0, offerInterval * 1000L)
        } catch (e: IllegalStateException) {
            // destroy() has cancelled the timer, so no more offers are made.
        }
    }

    /**
     * Builds offersPerAnnounce connections, stores each in sentOffers before the batch is sent,
     * and sends them all in one tracker message; an exception prints and drops the unsent batch,
     * while offers already stored stay until their timeouts.
     */
    internal suspend fun prepareOffers(infoHash: String, offersPerAnnounce: Int) {
        try {
            val offers = ArrayList<Offer>()

            for (i in 0 until offersPerAnnounce) {
                val offerId = StringUtil.randomId()
                Log.p2p.debug("creating offer $offerId")
                val peer = PeerConnection(offerId, true, iceServers, onPeerConnectionEvent, onPeerDataEvent)
                factory?.let { peer.connect(it, infoHash) }
                val offer = peer.offer()
                offers.add(offer)

                // A random id that collides with a stored one closes the older connection.
                sentOffers?.get(offer.id)?.close()
                sentOffers?.put(offer.id, peer)

                // Drop the offer if no peer connected to it within the timeout
                val timeout = options.offerTimeout.coerceAtMost(20) * 1000L
                offerTimeoutTimer.schedule(object : TimerTask() {
                    override fun run() {
                        // A connection that did connect is left in place for the answer handling
                        // to move.
                        if (!peer.isConnected()) {
                            Log.p2p.debug("deleting peer offer_id $offerId, never connected")
                            sentOffers?.remove(offer.id)?.close()
                        }
                    }
                }, timeout)
            }

            sendOffers(infoHash, offers)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun sendJoin(mediaUrl : String) : ConnectionState {
        // The info hash comes from the account code, the media URL and the video id; when none is
        // produced, nothing is sent and the state becomes FAILED.
        val infoHash: String? = StringUtil.generateInfoHash(options.accountCode, mediaUrl, options.videoId)
        if (infoHash != null) {
            val join = JsonObject()
            join.addProperty("action", Constants.WSActionType.JOIN)
            join.addProperty("info_hash", infoHash)
            join.addProperty("resource", mediaUrl)
            sendWsMessage(join)
            return ConnectionState.CONNECTING
        }else {
            return ConnectionState.FAILED
        }
    }

    private fun sendOffers(infoHash: String, offers: List<Offer>) {
        val message = JsonObject()
        message.addProperty("action", "offers")
        message.addProperty("info_hash", infoHash)

        val jOffers = JsonArray()
        for (offer in offers) {
            val jOffer = JsonObject()
            jOffer.addProperty("type", "offer")
            jOffer.addProperty("offer_id", offer.id)
            jOffer.addProperty("sdp", offer.sdp)
            jOffers.add(jOffer)
        }

        message.add("offers", jOffers)

        sendWsMessage(message)
    }

    private fun sendWsAnswer(infoHash: String, toPeerId: String, offerId: String, sdp: String) {
        val message = JsonObject()
        message.addProperty("action", Constants.WSActionType.ANSWER)
        message.addProperty("info_hash", infoHash)
        // Addressed to the peer whose offer is being answered.
        message.addProperty("to_peer_id", toPeerId)

        val jAnswer = JsonObject()
        jAnswer.addProperty("type", "answer")
        jAnswer.addProperty("offer_id", offerId)
        jAnswer.addProperty("sdp", sdp)
        message.add("answer", jAnswer)

        Log.p2p.debug("sending answer for offerID $offerId")

        sendWsMessage(message)
    }

    /**
     * Called by each PeerConnection; every failure or disconnect removes, closes and reports the
     * peer by its id.
     */
    private val onPeerConnectionEvent: (event: PeerConnectionEvent, peerId: String, json: JsonObject?) -> Unit = { event, peerId, json ->
        when(event) {
            PeerConnectionEvent.PEER_CONNECTED -> {
                // connectTime is optional and passed on as null when absent.
                val connectTime = json?.getAsJsonPrimitive("connectTime")?.asLong
                peerDataManager.onConnect(connectTime)
            }
            PeerConnectionEvent.PEER_DISCONNECTED -> {
                peersMap?.remove(peerId)?.close()
                peerDataManager.disconnectedPeer(peerId)
            }
            PeerConnectionEvent.CONNECTION_FAILED -> {
                // A single failed peer connection marks the whole manager FAILED.
                state = ConnectionState.FAILED
                peersMap?.remove(peerId)?.close()
                peerDataManager.disconnectedPeer(peerId)
            }
            // Peer-produced messages go through sendWsMessage, so they receive the same peer id,
            // token and account code as the manager's own.
            PeerConnectionEvent.SEND_TO_TRACKER -> { sendWsMessage(json) }
        }
    }
    private fun sendWsMessage(json: JsonObject?) {
        // The identity fields are added to the caller's object itself before serialization.
        json?.addProperty("peer_id", peerId)
        json?.addProperty("token", options.token)
        json?.addProperty("account_code", options.accountCode)

        try {
            wsCommunication?.send(gson.toJson(json))
        } catch (e: WebsocketNotConnectedException) {
            Log.p2p.debug("trying to reconnect websocket...")
        }
    }

    private fun initPeerConnectionFactory() {
        // Runs on every start() that opens a socket, and the previous factory reference is
        // replaced.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()
        )

        factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
    }

    private fun disconnectPeers() {
        // Every connection is closed before the maps are cleared, so none is dropped while still
        // open.
        peersMap?.values?.forEach {
            it.close()
        }
        peersMap?.clear()
        sentOffers?.forEach {
            it.value.close()
        }
        sentOffers?.clear()
        Log.p2p.debug("disconnect from peers.")
    }

    private val onPeerDataEvent: (event: PeerDataEvent, data: ByteBuffer?, peer: PeerConnection) -> Unit = { event, p2pData, peer ->
        when(event) {
            // Data events with a null buffer are dropped.
            PeerDataEvent.P2P_DATA_RECEIVED -> p2pData?.let { peerDataManager.onData(peer, it) }
            PeerDataEvent.DATA_CHANNEL_OPENED -> peerDataManager.onDataChannelOpened(peer)
        }
    }

    fun setDiscoveryEventListener(listener: P2PEventListener) {
        p2PEventListener = listener
    }

    fun startDiscoveryTimer(){
        startDiscoveryTime = System.currentTimeMillis()
    }

    /**
     * Also callable directly; each call overwrites the end time and notifies the listener again.
     */
    fun endDiscoveryTimer(){
        endDiscoveryTime = System.currentTimeMillis()
        p2PEventListener?.onDiscoveryEnded(getPeerDiscoveryTime())
    }

    /**
     * Null until both times are set; e.g. start 1000 and end 3500 give 2500 ms.
     */
    fun getPeerDiscoveryTime() : Long? {
        val start = startDiscoveryTime
        val end = endDiscoveryTime
        return if (start != null && end != null) {
            end - start
        }else {
            null
        }
    }
}
