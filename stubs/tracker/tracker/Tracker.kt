// Stand-in for the P2P tracker, which can't be had here: a WebSocket server on 127.0.0.1 that
// keeps one swarm per info_hash and relays joins, offers, answers and ICE candidates between its
// members, as P2pManager and webrtc/PeerConnection send and read them.
package tracker

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.InetSocketAddress
import java.util.Timer
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.timerTask
import org.java_websocket.WebSocket
import org.java_websocket.WebSocketImpl
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class Tracker(port: Int = 0) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
    private val gson = Gson()
    private val sockets = mutableMapOf<String, WebSocket>()
    private val swarms = mutableMapOf<String, MutableSet<String>>()
    /** Who each offer was handed to, by offer_id. */
    private val offerTargets = mutableMapOf<String, String>()
    /** Candidates of offers that are not handed out yet, by offer_id. */
    private val waitingCandidates = mutableMapOf<String, MutableList<JsonObject>>()
    private val started = CountDownLatch(1)
    /**
     * Java-WebSocket's selector thread may set a connection back to read-only just after a send has
     * asked it to write, which leaves that message queued (seen: a join answer that never came).
     * This asks again for every connection that still holds data.
     */
    private val flusher = Timer("TrackerFlusher", true)

    init {
        isReuseAddr = true
    }

    val url get() = "ws://127.0.0.1:$port"

    /** Starts listening and returns once the port is bound. */
    fun open(): Tracker {
        start()
        started.await()
        return this
    }

    override fun onStart() {
        flusher.schedule(timerTask { connections.filter { (it as WebSocketImpl).hasBufferedData() }.forEach(::onWriteDemand) }, 100, 100)
        started.countDown()
    }

    override fun stop(timeout: Int, closeMessage: String) {
        flusher.cancel()
        super.stop(timeout, closeMessage)
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}

    override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()

    // Locks its own map, not the server: WebSocketServer.stop() waits for its thread holding that.
    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = synchronized(sockets) {
        val peerId = conn.getAttachment<String>() ?: return
        if (sockets[peerId] == conn) sockets.remove(peerId)
        swarms.values.forEach { it.remove(peerId) }
    }

    override fun onMessage(conn: WebSocket, message: String) = synchronized(sockets) {
        val json = gson.fromJson(message, JsonObject::class.java)
        val peerId = json["peer_id"].asString
        val infoHash = json["info_hash"].asString
        conn.setAttachment(peerId)
        sockets[peerId] = conn
        when (json["action"].asString) {
            "join" -> join(peerId, infoHash, json["account_code"]?.asString.isNullOrEmpty())
            "offers" -> handOut(peerId, infoHash, json["offers"].asJsonArray.map { it.asJsonObject })
            "answer" -> send(json["to_peer_id"].asString, json)
            "candidates" -> {
                val offerId = json["offer_id"].asString
                val to = json["to_peer_id"]?.asString ?: offerTargets[offerId]
                if (to != null) send(to, json) else waitingCandidates.getOrPut(offerId) { mutableListOf() }.add(json)
            }
        }
    }

    private fun join(peerId: String, infoHash: String, refused: Boolean) {
        val answer = JsonObject()
        answer.addProperty("action", "join")
        answer.addProperty("info_hash", infoHash)
        if (refused) {
            answer.addProperty("status", "error")
        } else {
            swarms.getOrPut(infoHash) { mutableSetOf() }.add(peerId)
            answer.addProperty("status", "ok")
            answer.addProperty("interval", INTERVAL_SECS)
        }
        send(peerId, answer)
    }

    /** One offer to each other member of the swarm; offers beyond them are dropped. */
    private fun handOut(peerId: String, infoHash: String, offers: List<JsonObject>) {
        val members = swarms[infoHash].orEmpty().filter { it != peerId }.shuffled()
        offers.forEachIndexed { i, offer ->
            val offerId = offer["offer_id"].asString
            val waiting = waitingCandidates.remove(offerId)
            val to = members.getOrNull(i) ?: return@forEachIndexed
            offerTargets[offerId] = to
            val message = JsonObject()
            message.addProperty("action", "offer")
            message.addProperty("peer_id", peerId)
            message.addProperty("info_hash", infoHash)
            message.add("offer", offer)
            send(to, message)
            waiting?.forEach { send(to, it) }
        }
    }

    private fun send(peerId: String, json: JsonObject) {
        sockets[peerId]?.takeIf { it.isOpen }?.send(gson.toJson(json))
    }

    private companion object {
        const val INTERVAL_SECS = 120
    }
}
