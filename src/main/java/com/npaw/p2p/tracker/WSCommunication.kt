/*
 * Wraps a WebSocket client to the tracker and passes each opened connection, text message, error
 * and close to onWsEvent as a WSEventType with a message. start connects and blocks until the
 * handshake ends. A close with any code other than 1000 hands WsReconnector to a single-thread
 * executor, and the AtomicBoolean shared with it stops later closes from queuing another loop
 * while one runs. A normal close shuts the executor down instead. At SDK 23 or below the host name
 * is checked in onOpen instead of through the SSL parameters.
 */
package com.npaw.p2p.tracker

import com.npaw.p2p.extensions.Log
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLParameters
import javax.net.ssl.SSLSocket
import org.java_websocket.WebSocket
import org.java_websocket.client.WebSocketClient
import org.java_websocket.framing.Framedata
import org.java_websocket.handshake.ServerHandshake

internal open class WSCommunication(
    serverUri: URI,
    private val onWsEvent: (WSEventType, String) -> Unit,
    private val sdkInt: Int
) : WebSocketClient(serverUri) {

    companion object {
        const val NORMAL_CLOSURE_STATUS = 1000
        private const val MAX_RETRIES = 14
        /**
         * With 14 retries and a 12 second pause after each failed one, a loop can sleep about 168
         * seconds in all.
         */
        private const val RETRIES_WAIT_SECS = 12
    }

    private var reconnector: WsReconnector? = null
    /**
     * True while a reconnect loop runs, and read by onClose before it submits a new one.
     */
    private val isReconnecting = AtomicBoolean(false)
    private var reconnectExecutor: ExecutorService? = null

    init {
        reconnector = WsReconnector(this, isReconnecting)
        // A single thread runs the blocking retries away from the thread that calls onClose, and
        // queued loops run one after another.
        reconnectExecutor = Executors.newSingleThreadExecutor()
    }

    private class WsReconnector(
        private val webSocketClient: WSCommunication,
        private val isReconnecting: AtomicBoolean
    ) : Runnable {
        /**
         * Each retry calls reconnectBlocking, which returns true once a new handshake succeeds. On
         * false it sleeps before the next try, and the flag is cleared either on success or after
         * the last retry.
         */
        override fun run() {
            isReconnecting.set(true)
            for (retries in 1..MAX_RETRIES) {
                Log.p2p.debug("Trying to reconnect websocket... Retry ($retries/$MAX_RETRIES)")
                try {
                    if (webSocketClient.reconnectBlocking()) {
                        Log.p2p.debug("websocket successfully reconnected!")
                        isReconnecting.set(false)
                        return
                    } else {
                        TimeUnit.SECONDS.sleep(RETRIES_WAIT_SECS.toLong())
                    }
                } catch (e: Exception) {
                    Log.p2p.error("reconnecting ws failed after 5 tries!")
                }
            }
            Log.p2p.error("ws hasn't been able to reconnect")
            isReconnecting.set(false)
        }
    }

    fun start() {
        // The outcome reaches callers through onOpen, onError or onClose.
        connectBlocking()
    }

    override fun onOpen(handshakedata: ServerHandshake?) {
        // At or below SDK 23 the socket does no endpoint identification (see onSetSSLParameters),
        // so the host name is checked against the certificate here. A normal close is not retried.
        val socket = socket
        if (sdkInt <= 23 && socket is SSLSocket &&
            !HttpsURLConnection.getDefaultHostnameVerifier().verify(uri.host, socket.session)) {
            close(NORMAL_CLOSURE_STATUS, "host name not verified")
            return
        }
        onWsEvent(WSEventType.CONNECTED, "new ws connection opened")
    }

    override fun onMessage(message: String) {
        onWsEvent(WSEventType.DATA, message)
    }

    /**
     * Binary frames are logged only and never reach the callback.
     */
    override fun onMessage(message: ByteBuffer) {
        Log.p2p.debug("websocket receiving ByteBuffer message")
    }

    override fun onError(ex: Exception?) {
        onWsEvent(WSEventType.ERROR, "ws closed due to an error: ${ex?.message}")
    }

    override fun onWebsocketPing(conn: WebSocket?, f: Framedata?) {
        // Calling super keeps the library's default pong reply.
        super.onWebsocketPing(conn, f)
        Log.p2p.verbose("received ws ping")
    }

    override fun onWebsocketPong(conn: WebSocket?, f: Framedata?) {
        super.onWebsocketPong(conn, f)
        Log.p2p.verbose("received ws pong")
    }

    override fun onClose(code: Int, reason: String?, remote: Boolean) {
        onWsEvent(WSEventType.CLOSED, "ws closed with exit code $code additional info: $reason")
        // For example, code 1006 with no loop running submits the reconnector. After a normal
        // close has shut the executor down, submit throws and the catch below logs it.
        if (code != NORMAL_CLOSURE_STATUS && !isReconnecting.get()) {
            try {
                reconnector?.let { rec ->
                    reconnectExecutor?.submit(rec)
                }
            } catch (e: Exception) {
                Log.p2p.error("websocket: unable to reconnect to websocket")
            }
        } else if (code == NORMAL_CLOSURE_STATUS) {
            // No retry follows a normal close, so the executor's thread is let go.
            reconnectExecutor?.shutdown()
        }
    }

    override fun onSetSSLParameters(sslParameters: SSLParameters?) {
        // The library's SSL parameter setup runs only above SDK 23. At or below it, the parameters
        // are left as given and onOpen checks the host name.
        if (sdkInt > 23) {
            super.onSetSSLParameters(sslParameters)
        }
    }
}
