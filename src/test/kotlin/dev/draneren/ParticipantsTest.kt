/*
 * Covers what a host sees of a guest in the same room and what it can do to that guest. The first
 * test records the remote participant and video-track flows and matches the guest's camera track
 * by sid. It shows that a camera-only guest gives an empty screen-share list, then mutes and kicks
 * the guest through the moderation handle. The second sends text on topics and checks that only
 * the handler the guest registered for that topic receives it.
 */
package dev.draneren

import dev.draneren.android.room.participant.RemoteParticipant
import dev.draneren.android.room.track.VideoTrack
import dev.draneren.core.RoomSessionState
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ParticipantsTest : SdkTest() {
    @Test
    fun remoteParticipantsTheirTracksAndModerationThroughTheBackend() {
        val room = roomName()
        val remote = host(room).remote
        val seen = remote.observeParticipants().record()
        val tracks = remote.videoTracks().record()
        // With the camera excluded, this list holds screen shares only and stays empty while the
        // guest publishes just its camera.
        val screens = remote.videoTracks(includeCamera = false).record()
        val guest = guest(room, audio = true, video = true)
        eventually { seen.size == 1 && tracks.lastOrNull()?.size == 1 }
        val participant: RemoteParticipant = remote.participants.value.values.single()
        assertEquals(guest.local.participant.identity, participant.identity)
        assertEquals(guest.local.participant.getOrCreateDefaultVideoTrack().sid, tracks.last().single().sid)
        assertEquals(emptyList<VideoTrack>(), screens.last())

        val moderation = remote.moderation(participant)
        run { moderation.mute(participant.identity!!.value) }
        assertFalse(guest.local.participant.isMicrophoneEnabled)
        // The mute shows both on the guest's own participant and on the host's view of it.
        assertFalse(participant.isMicrophoneEnabled)
        run { moderation.kick(participant.identity!!.value) }
        eventually { guest.sessionState == RoomSessionState.DISCONNECTED }
        assertTrue(remote.participants.value.isEmpty())
    }

    @Test
    fun textReachesTheHandlerTheOtherParticipantRegisteredForTheTopic() {
        val room = roomName()
        val host = host(room)
        val guest = guest(room)
        val received = CopyOnWriteArrayList<Pair<String, String>>()
        guest.messaging.registerTextStreamHandler("chat") { receiver, sender -> received += receiver.text to sender.value }

        val info = run { host.messaging.send("chat", "hi") }.getOrThrow()
        // No handler is registered for this topic, so this text must not reach the chat handler.
        run { host.messaging.send("other", "elsewhere") }
        assertEquals("chat", info.topic)
        // The sender comes through as the host's login name.
        assertEquals(listOf("hi" to LOGIN), received)
        guest.messaging.unregisterTextStreamHandler("chat")
        // Sent after unregistering, so received stays at one entry.
        run { host.messaging.send("chat", "again") }
        assertEquals(1, received.size)
    }
}
