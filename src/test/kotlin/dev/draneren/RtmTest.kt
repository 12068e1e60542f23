/*
 * Tests the real-time messaging layer bound to room sessions. Each test binds one RTM per session
 * with bind, which waits for identity, and collects incoming JSON with events. The checks cover
 * five things. Every chat, call, moderation, screen-share, user-action and attachment send arrives
 * at the other participant in order. Blank ids and an empty rich payload throw. Identity comes
 * from user.joined, and releaseRtm closes the socket. A session left during the RTM login keeps no
 * RTM. Call moderation is also sent over RTM.
 */
package dev.draneren

import dev.draneren.core.RoomSession
import dev.draneren.core.rtm.EVENT
import dev.draneren.core.rtm.RTM
import dev.draneren.domain.models.AttachmentObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class RtmTest : SdkTest() {
    /**
     * JUnit creates a new instance per test method, so each test gets a fresh room name.
     */
    private val room = roomName()

    /** Binds the session's RTM and waits until the server has seen its room.join. */
    private fun bind(session: RoomSession): RTM =
        run { session.bindRtm() }!!.rtm!!.also { rtm -> eventually { rtm.identity != null } }

    /**
     * Listens on EVENT.ALL so every received event lands in the list; CopyOnWriteArrayList lets
     * the callback append while the test thread reads.
     */
    private fun events(rtm: RTM) = CopyOnWriteArrayList<JSONObject>().also { list -> rtm.on(EVENT.ALL) { list += it!! } }

    @Test
    fun everyActionReachesTheOtherParticipantBoundToTheRoom() {
        val host = bind(host(room))
        val guest = bind(guest(room))
        val all = events(guest)
        val chats = CopyOnWriteArrayList<String>()
        val onChat: (JSONObject?) -> Unit = { chats += it!!.getString("message") }
        // lateinit lets the lambda refer to itself, so once can remove itself from inside its own
        // callback.
        lateinit var once: (JSONObject?) -> Unit
        once = { guest.off(EVENT.CHAT_MESSAGE, once) }
        // once is registered before onChat, so the test shows that a handler can unregister during
        // dispatch without stopping the next one.
        guest.on(EVENT.CHAT_MESSAGE, once)
        guest.on(EVENT.CHAT_MESSAGE, onChat)

        host.chat.send(room, "hello", "m1")
        // onChat sees hello exactly once; after the off below, later chat events reach only the
        // ALL listener.
        eventually { chats == listOf("hello") }
        guest.off(EVENT.CHAT_MESSAGE, onChat)
        host.chat.sendRichMessage(room, mapOf("kind" to "card"))
        host.chat.sendRichMessage(room, JSONObject().put("kind", "poll"))
        host.chat.typingStart(room)
        host.chat.typingStop(room)
        host.chat.deleteMessage(room, "m1")
        host.chat.raiseHand(room, true)
        host.chat.reactionAdd(room, "m1", "+1")
        host.call.invite("bob", room)
        host.call.accept(room, "alice", "bob")
        host.call.reject(room, "alice", "bob")
        host.moderation.muteUser(room, "bob")
        host.moderation.kickUser(room, "bob")
        host.screenShare.start(room, "s1")
        host.screenShare.stop(room, "s1")
        host.userAction.poll(room, "p1", "o1")
        host.userAction.presence(room, "online", "idle")
        host.userAction.userJoined(room)
        host.userAction.userLeft(room)
        host.attachment.send(listOf(AttachmentObject("f1", "a.txt", 3, "text/plain")))

        // The order in which the host sent them; the two rich messages also arrive as
        // chat.message, making three in a row.
        val expected = listOf(
            EVENT.CHAT_MESSAGE, EVENT.CHAT_MESSAGE, EVENT.CHAT_MESSAGE, EVENT.TYPING_START, EVENT.TYPING_STOP,
            EVENT.CHAT_MESSAGE_DELETE, EVENT.RAISE_HAND, EVENT.REACTION_ADD, EVENT.CALL_INVITE, EVENT.CALL_ACCEPT,
            EVENT.CALL_REJECT, EVENT.USER_MUTE, EVENT.USER_KICK, EVENT.SCREENSHARE_START, EVENT.SCREENSHARE_STOP,
            EVENT.POLL_VOTE, EVENT.PRESENCE_UPDATE, EVENT.USER_JOINED, EVENT.USER_LEFT, EVENT.CHAT_ATTACHMENT,
        ).map { it.value }
        eventually { all.size == expected.size }
        assertEquals(expected, all.map { it.getString("event") })
        // A map rich message arrives as its JSON text under payload.message; all[1] is that first
        // rich message.
        assertEquals("""{"kind":"card"}""", all[1].getJSONObject("payload").getString("message"))
        // Still one entry, since onChat was removed before the rich messages were sent.
        assertEquals(listOf("hello"), chats)
    }

    @Test
    fun actionsRejectBlankIdsAndAnEmptyRichPayload() {
        val rtm = bind(host(room))
        // Each lambda breaks one rule: a blank room, message, message id, invitee, caller, kick
        // target or share id, or an empty rich map; whitespace counts as blank.
        listOf(
            { rtm.chat.send(" ", "hi") },
            { rtm.chat.send(room, " ") },
            { rtm.chat.sendRichMessage(room, emptyMap<String, Any>()) },
            { rtm.chat.deleteMessage(room, "") },
            { rtm.call.invite("", room) },
            { rtm.call.accept(room, "", "bob") },
            { rtm.moderation.kickUser(room, " ") },
            { rtm.screenShare.start(room, "") },
        ).forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
    }

    @Test
    fun identityComesFromUserJoinedAndReleaseClosesTheSocket() {
        val hostSession = host(room)
        val host = bind(hostSession)
        val guestSession = guest(room)
        val guest = bind(guestSession)
        assertEquals(LOGIN, host.identity)
        assertEquals(guestSession.local.participant.identity!!.value, guest.identity)

        // releaseRtm clears the session's rtm, and the socket the test still holds as host is
        // disconnected.
        hostSession.releaseRtm()
        assertNull(hostSession.rtm)
        assertFalse(host.isConnected())
    }

    @Test
    fun aSessionReleasedWhileItsRtmLogsInKeepsNoRtm() {
        val sdk = sdk()
        val session = run { sdk.join(room) }!!
        // Replaces the token with one that cannot be used, so bindRtm has to log in again.
        context.getSharedPreferences("draneren_prefs", 0).edit().putString("user_token", "expired").commit()
        // The latch goes to the backend as loginGate, and the test opens it only after leaving the
        // room.
        val gate = CountDownLatch(1).also { backend.loginGate = it }
        try {
            val before = backend.requests.size
            val binding = thread { run { session.bindRtm() } }
            // Waits until the login request reaches the backend, counting only the requests made
            // after before.
            eventually { backend.requests.drop(before).any { it.requestUrl!!.encodedPath == "/client/auth/session" } }
            sdk.leaveRoom(room)
            gate.countDown()
            binding.join()
            // The bind finished after the session was left and must not have attached an RTM to
            // it.
            assertNull(session.rtm)
        } finally {
            backend.loginGate = null
        }
    }

    @Test
    fun callModerationAlsoReachesTheOtherParticipantOverRtm() {
        val sdk = sdk()
        var callId = ""
        // The callback hands out the call id so that a second SDK can join the call.
        val hostSession = run { sdk.call.start(audio = true, video = false) { id, _ -> callId = id } }!!
        val guestSession = run { sdk().call.join(callId, audio = true) }!!
        eventually { hostSession.remote.participants.value.size == 1 }
        // Both sides bind only after the guest is in the room, so the guest's RTM is listening
        // when the moderation is sent.
        bind(hostSession)
        val received = events(bind(guestSession))

        run {
            sdk.call.mute(true)
            sdk.call.screenOff()
            sdk.call.kick()
        }
        eventually { received.size == 3 }
        // The wire event names for mute, screenOff and kick, in the order they were called.
        assertEquals(listOf("user.mute", "screenshare.stop", "user.kick"), received.map { it.getString("event") })
        // The mute targets the guest by its participant identity.
        assertEquals(guestSession.local.participant.identity!!.value, received[0].getJSONObject("payload").getString("target_user_id"))
    }
}
