/*
 * Stand-in for the DraneRen REST backend and its RTM WebSocket server, for the tests and the
 * example: an OkHttp MockWebServer on this machine whose dispatcher works out every answer from the
 * request. Tokens are HMAC-signed JWTs; rooms, calls and attachments are kept in memory; call and
 * room moderation act on the in-process MediaServer of the media stand-in.
 */
package dev.draneren.stubs

import dev.draneren.android.room.MediaServer
import dev.draneren.android.room.track.Track
import dev.draneren.utils.Constants
import java.net.InetAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import org.json.JSONObject

class StubBackend(private val login: String, private val password: String) {
    private val server = MockWebServer()
    private val key = SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "HmacSHA256")
    private val ids = AtomicInteger()
    private val rooms = ConcurrentHashMap.newKeySet<String>()
    private val calls = ConcurrentHashMap<String, String>()
    private val attachments = ConcurrentHashMap<String, Stored>()
    private val rtmRooms = ConcurrentHashMap<WebSocket, String>()

    /** Every request the SDK sent, headers included, in arrival order. */
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    /** While set and not yet counted down, a login waits for it, so a test can act meanwhile. */
    @Volatile var loginGate: CountDownLatch? = null

    private class Stored(val name: String, val mimeType: String, val bytes: ByteString)

    /** Starts on the loopback address and points Constants at this server. */
    fun start(): StubBackend {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                route(request)
            } catch (e: Exception) {
                json(400, error(e.message ?: "Bad request"))
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val base = server.url("/").toString()
        Constants.API_BASE = base
        Constants.RTM_URL = base.replaceFirst("http", "ws") + "rtm"
        Constants.WS_URL = base.replaceFirst("http", "ws") + "media"
        return this
    }

    fun shutdown() = server.shutdown()

    private fun route(request: RecordedRequest): MockResponse {
        requests += request
        val url = request.requestUrl!!
        return when (val path = url.encodedPath.removePrefix("/")) {
            "rtm" -> rtm(url.queryParameter("token"))
            "client/auth/session" -> request.json().let {
                loginGate?.await(5, TimeUnit.SECONDS)
                if (it.optString("login") == login && it.optString("password") == password) {
                    ok("token" to sign(JSONObject().put("sub", login)))
                } else json(401, error("Invalid login or password"))
            }
            "rooms/token/guest" -> request.json().let {
                guestToken("${it.getString("app_id")}:${it.getString("room_name")}".takeIf(rooms::contains))
            }
            "call/guest/token" -> guestToken(calls[request.json().getString("call_id")])
            else -> {
                val identity = identityOf(request.getHeader("Authorization")?.removePrefix("Bearer "))
                    ?: return json(401, error("Unauthorized"))
                authorized(request, path, identity, request.getHeader("X-App-ID").orEmpty())
            }
        }
    }

    private fun authorized(request: RecordedRequest, path: String, identity: String, appId: String): MockResponse {
        val segments = path.split("/")
        return when {
            path == "client/create/rooms" -> request.json().let {
                val name = it.getString("room_name")
                require(name.isNotBlank()) { "room_name required" }
                rooms += "$appId:$name"
                ok("mode" to it.optString("mode"), "room_name" to "$appId:$name", "status" to "created")
            }
            path == "client/rooms/token/host" -> "$appId:${request.json().getString("room_name")}".let {
                if (it in rooms) roomToken(identity, "host", it) else json(200, error("Room not found"))
            }
            path == "client/calls/start" -> {
                val id = ids.incrementAndGet().toString()
                val room = "$appId:draneren_call_$id"
                calls[id] = room
                rooms += room
                ok("call_id" to id, "room" to room)
            }
            path == "client/calls/token" ->
                calls[request.json().getString("call_id")]?.let { roomToken(identity, "host", it) }
                    ?: json(200, error("Call not found"))
            path == "client/calls/end" -> calls.remove(request.json().getString("call_id"))?.let {
                rooms -= it
                MediaServer.close(it)
                ok("room" to it)
            } ?: json(404, error("Call not found"))
            segments.size == 4 && segments[1] == "calls" -> {
                val room = calls[segments[2]] ?: return json(404, error("Call not found"))
                val body = request.json()
                val target = body.getString("identity")
                acted(target, when (segments[3]) {
                    "mute" -> MediaServer.mute(room, target, Track.Source.MICROPHONE, body.optBoolean("mute"))
                    "video-off" -> MediaServer.mute(room, target, Track.Source.CAMERA, body.optBoolean("disable"))
                    "screen-off" -> MediaServer.mute(room, target, Track.Source.SCREEN_SHARE, true)
                    "kick" -> MediaServer.remove(room, target)
                    else -> return json(404, error("Not found"))
                })
            }
            path == "client/rooms/va/kick" -> request.json().let {
                acted(it.getString("identity"), MediaServer.remove(it.getString("room_name"), it.getString("identity")))
            }
            path == "client/video-hub/mute" -> request.json().let {
                val target = it.getString("identity")
                acted(target, MediaServer.mute(it.getString("room_name"), target, Track.Source.MICROPHONE, true))
            }
            path == "client/video-hub/end" -> request.json().getString("room_name").let {
                rooms -= it
                MediaServer.close(it)
                ok("room_name" to it)
            }
            path == "attachments/upload" -> upload(request)
            segments.size == 3 && segments[0] == "attachments" && segments[2] == "download" ->
                attachments[segments[1]]?.let {
                    MockResponse().setHeader("Content-Type", it.mimeType).setBody(Buffer().write(it.bytes))
                } ?: json(404, error("Attachment not found"))
            else -> json(404, error("Not found"))
        }
    }

    private fun upload(request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
        var stored: Stored? = null
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val fileName = Regex("filename=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())
                val bytes = part.body.readByteString()
                if (fileName != null) {
                    stored = Stored(fileName.groupValues[1], part.headers["Content-Type"] ?: "application/octet-stream", bytes)
                }
            }
        }
        val file = stored ?: return json(400, error("file required"))
        val id = "att_${ids.incrementAndGet()}"
        attachments[id] = file
        return ok("attachment_id" to id, "file_name" to file.name, "file_size" to file.bytes.size.toString(), "mime_type" to file.mimeType)
    }

    /**
     * room.join puts the socket in that room and tells the room who joined; every other event is
     * relayed to the others, its payload naming the sender as user_id unless it names one already.
     */
    private fun rtm(token: String?): MockResponse {
        val identity = identityOf(token) ?: return json(401, error("Unauthorized"))
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val message = JSONObject(text)
                if (message.optString("event") == "room.join") {
                    val room = message.getJSONObject("payload").getString("room_id")
                    rtmRooms[webSocket] = room
                    val joined = JSONObject().put("event", "user.joined")
                        .put("payload", JSONObject().put("room_id", room).put("user_id", identity))
                    rtmRooms.filterValues { it == room }.keys.forEach { it.send(joined.toString()) }
                } else {
                    val room = rtmRooms[webSocket] ?: return
                    message.optJSONObject("payload")?.let { if (!it.has("user_id")) it.put("user_id", identity) }
                    rtmRooms.filter { it.value == room && it.key != webSocket }.keys.forEach { it.send(message.toString()) }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                rtmRooms.remove(webSocket)
                webSocket.close(code, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                rtmRooms.remove(webSocket)
            }
        })
    }

    private fun guestToken(room: String?) =
        room?.let { roomToken("guest-${ids.incrementAndGet()}", "guest", it) } ?: json(200, error("Room not found"))

    private fun roomToken(identity: String, role: String, room: String) =
        ok("identity" to identity, "role" to role, "token" to sign(JSONObject().put("sub", identity).put("room", room)))

    private fun acted(identity: String, done: Boolean) =
        if (done) ok("identity" to identity) else json(404, error("Participant not found"))

    /** A JWT: base64url header.payload.signature, valid for an hour. */
    private fun sign(claims: JSONObject): String {
        claims.put("exp", System.currentTimeMillis() / 1000 + 3600)
        val unsigned = base64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + base64(claims.toString().toByteArray())
        return unsigned + "." + base64(mac(unsigned))
    }

    /** The sub of a token this server signed and that has not expired, else null. */
    private fun identityOf(token: String?): String? {
        val parts = token?.split(".")?.takeIf { it.size == 3 } ?: return null
        if (base64(mac(parts[0] + "." + parts[1])) != parts[2]) return null
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        return claims.optString("sub").takeIf { claims.optLong("exp") > System.currentTimeMillis() / 1000 }
    }

    private fun mac(text: String) = Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(text.toByteArray())

    private fun base64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun RecordedRequest.json() = JSONObject(body.readUtf8())

    private fun ok(vararg fields: Pair<String, String>) = json(200, JSONObject(fields.toMap()))

    private fun error(message: String) = JSONObject().put("error", message)

    private fun json(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())
}
