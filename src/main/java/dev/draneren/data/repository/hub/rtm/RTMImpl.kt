/*
 * Keeps one OkHttp WebSocket for a room, sends JSON envelopes of the form {"event", "payload"} and
 * hands incoming envelopes to callbacks registered per EVENT. connect() checks the room and token
 * and starts the socket. The listener marks the link live on open and then sends a room-join
 * message, so send() refuses until that point. Each text frame is parsed and passed to
 * parseIncomingData, which tracks user ids and the local identity. It is then emitted to that
 * event's handlers and, wrapped, to ALL handlers. The feature objects wrap this instance and the
 * room.
 */
package dev.draneren.data.repository.hub.rtm

import android.util.Log

import dev.draneren.core.rtm.Attachment
import dev.draneren.core.rtm.Call
import dev.draneren.core.rtm.Chat
import dev.draneren.core.rtm.EVENT
import dev.draneren.core.rtm.Moderation
import dev.draneren.core.rtm.RTM
import dev.draneren.core.rtm.ScreenShare
import dev.draneren.core.rtm.User
import dev.draneren.utils.Constants

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.logging.HttpLoggingInterceptor

import okio.ByteString

import org.json.JSONObject

/**
 * WebSocket-based RTM implementation.
 *
 * @param room       The room/channel identifier.
 * @param token      The RTM auth token.
 * @param isHost     Whether the local user is the host of the room.
 * @param rtcIdentity The local user's RTC identity.
 */
class RTMImpl(
    private val room: String = "",
    private val token: String = "",
    private val isHost: Boolean = false,
    private val rtcIdentity: String? = null,
    private val debug: Boolean = false
) : RTM {

    val TAGRTM: String = "RTMImpl"
    private var webSocket: WebSocket? = null

    /**
     * Written from OkHttp's listener thread and read by callers of send() and isConnected(), so
     * the volatile keeps those writes visible across threads.
     */
    @Volatile
    private var connected = false
    private val handlers = ConcurrentHashMap<EVENT, MutableList<(JSONObject?) -> Unit>>()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds ids from USER_JOINED until the matching USER_LEFT; whether it is empty decides which
     * user a host takes as its own identity.
     */
    val rtmUsersId = mutableSetOf<String>()
    var _identity: String? = null

    /**
     * Joins every argument with " | " and logs at error level, only when debug is true.
     */
    fun debugger(vararg message: String) {
        if (!debug) return
        Log.e("RTM", message.joinToString(" | "))
    }

    override suspend fun connect(): RTM {
        // Both checks run before any client is built, so a blank token or room throws
        // IllegalArgumentException without opening a connection.
        if (token.isBlank()) throw IllegalArgumentException("RTM token required")
        if (room.isBlank()) throw IllegalArgumentException("roomId required")
        val logging = HttpLoggingInterceptor()
        // The request URL carries the auth token, so HTTP logging stays off outside debug mode
        logging.level = if (debug) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        val client = OkHttpClient.Builder()
            .addInterceptor(logging)
            .pingInterval(30, TimeUnit.SECONDS)
            .build()

        // Asks the server for the "janus-protocol" subprotocol and passes the token as a query
        // parameter on the RTM URL.
        val request = Request.Builder()
            .header("Sec-WebSocket-Protocol", "janus-protocol")
            .url(Constants.RTM_URL + "?token=" + token)
            .build()

        // newWebSocket returns at once and opens in the background, so isConnected() stays false
        // after connect() returns until onOpen runs.
        webSocket = client.newWebSocket(request, WebSocketHandler())
        return this
    }

    override fun isConnected(): Boolean = connected
    override val roomName: String
        get() = room

    /**
     * Does nothing if no socket is held; otherwise sends close code 1000 and clears the state at
     * once, without waiting for onClosed.
     */
    override fun disconnect() {
        webSocket?.let {
            it.close(1000, "manual close")
            webSocket = null
            connected = false
        }
    }

    /**
     * The first element is false when not connected, and null if no socket is held. Otherwise it
     * is OkHttp's answer to whether the frame was queued. For example, payload {"text":"hi"} goes
     * out as {"event": event.value, "payload": {"text":"hi"}}.
     */
    override fun send(event: EVENT, payload: Map<String, *>): Pair<Boolean?, JSONObject?> {
        debugger(
            "sending", ">>>> $event <<<<"
        )
        if (!connected) {
            debugger("RTM not connected")
            return false to null
        }

        val json = JSONObject()
        val payloadObj = JSONObject(payload)

        json.put("event", event.value)
        json.put("payload", payloadObj)
        val isSent = webSocket?.send(json.toString())
        debugger(
            "sent   ",
            ">>>>>>>> $isSent >>>>>> $json"
        )
        return isSent to payloadObj
    }

    override fun on(event: EVENT, callback: (JSONObject?) -> Unit) {
        // A copy-on-write list lets handlers be added or removed, by a handler too, during emit.
        handlers.getOrPut(event) { CopyOnWriteArrayList() }.add(callback)
    }

    override fun off(event: EVENT, callback: (JSONObject?) -> Unit) {
        handlers[event]?.remove(callback)
    }


    /**
     * Each handler runs in its own try block, so one that throws does not stop the rest; an event
     * with no handlers is ignored.
     */
    override fun emit(event: EVENT, payload: JSONObject?) {
        handlers[event]?.forEach {
            try {
                it.invoke(payload)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun handleMessage(event: String, payload: JSONObject?) {
        if (event.isBlank()) return

        // Names that EVENT.from does not recognise are dropped, and ALL listeners are not told
        // either. Parsing runs before emitting, so handlers already see the updated identity and
        // user set.
        EVENT.from(event)?.let {
            parseIncomingData(it, payload)
            emit(it, payload)
            // ALL listeners get the raw event string and its payload wrapped in a new envelope.
            emit(
                EVENT.ALL, JSONObject().apply {
                    put("event", event)
                    put("payload", payload)
                })
        }

    }

    fun parseIncomingData(
        event: EVENT,
        payload: JSONObject?
    ) {
        // A null payload changes nothing. A missing user_id makes getString throw, which onMessage
        // catches.
        payload?.let {
            when (event) {
                EVENT.USER_JOINED -> {

                    val userId = payload.getString("user_id")

                    // A host takes the first user to join into an empty set as itself. For
                    // example, a host receiving user_id "a" first gets identity "a". Any user
                    // whose id equals rtcIdentity also becomes the identity.
                    if (rtmUsersId.isEmpty() && isHost) {
                        _identity = userId
                    } else if (userId == rtcIdentity) {
                        _identity = userId
                    }
                    rtmUsersId.add(userId)
                }

                EVENT.USER_LEFT -> {
                    val userId = payload.getString("user_id")
                    rtmUsersId.remove(userId)
                }

                else -> {}
            }
        }
    }
    override val identity: String?
        get() = _identity

    /**
     * Each action object is built on first access and shares this connection and room.
     */
    override val call: Call by lazy { CallAction(this, room) }
    override val chat: Chat by lazy { ChatAction(this, room) }
    override val attachment: Attachment by lazy { AttachmentAction(this, room) }
    override val moderation: Moderation by lazy { ModerationAction(this, room) }
    override val screenShare: ScreenShare by lazy { ScreenShareAction(this, room) }
    override val userAction: User by lazy { UserAction(this, room) }


    inner class WebSocketHandler : WebSocketListener() {

        override fun onOpen(webSocket: WebSocket, response: Response) {
            super.onOpen(webSocket, response)
            debugger(TAGRTM, "onOpen")
            // The flag is set before send() so the room-join message passes its connected check.
            connected = true
            // onOpen can run before newWebSocket returns in connect(), so the field is set here too.
            this@RTMImpl.webSocket = webSocket
            send(EVENT.ROOM_JOIN, RTMPayloads.roomJoin(room))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            super.onMessage(webSocket, text)
            debugger(TAGRTM, "onMessage >> $text")
            try {
                val json = JSONObject(text)
                val event = json.optString("event")
                val payload = json.optJSONObject("payload")
                handleMessage(event, payload)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Binary frames are only logged and never reach handlers.
         */
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            super.onMessage(webSocket, bytes)
            debugger(TAGRTM, "onMessage")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            super.onClosed(webSocket, code, reason)
            debugger(TAGRTM, "onClosed - $code - $reason")
            connected = false
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            super.onFailure(webSocket, t, response)
            debugger(TAGRTM, "onFailure $response")
            debugger(TAGRTM, "onFailure ${t.message}")
            // Only the flag is cleared here; the socket field stays set, and no retry is made.
            connected = false
            t.printStackTrace()
        }

    }

}
