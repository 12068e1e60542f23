/*
 * Walks one call through its whole life using two SDK instances. The host starts the call and the
 * guest joins by call id. The host's call controls then mute the guest, turn off its video, stop
 * its screen share, kick it and end the call. Each control is checked on the guest's local
 * participant or session state, and eventually waits for the changes that arrive asynchronously.
 */
package dev.draneren

import android.content.Intent
import dev.draneren.android.room.track.Track
import dev.draneren.core.RoomSessionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CallTest : SdkTest() {
    @Test
    fun aCallIsStartedJoinedModeratedAndEnded() {
        val host = sdk()
        var started: Pair<String, String>? = null
        val hostSession = run { host.call.start("alice", "bob", audio = true, video = true) { id, room -> started = id to room } }!!
        val (callId, room) = started!!
        // The room is app1:draneren_call_ followed by the call id, so an id abc gives
        // app1:draneren_call_abc.
        assertEquals("app1:draneren_call_$callId", room)
        assertEquals(room, hostSession.roomName)

        val guestSdk = sdk()
        val guestSession = run { guestSdk.call.join(callId, audio = true, video = true) }!!
        assertEquals(room, guestSession.roomName)
        connected(guestSession)
        // A second join of the same call from the same SDK is refused, and getSession still
        // returns the first session.
        assertThrows(IllegalArgumentException::class.java) { run { guestSdk.call.join(callId, audio = true) } }
        assertSame(guestSession, guestSdk.getSession(room))
        val guest = guestSession.local.participant
        // The guest shares its screen first so that screenOff has a track to mute.
        run { guestSession.local.screen.start(Intent()) }
        eventually { hostSession.remote.participants.value.size == 1 }

        run { host.call.mute(true) }
        assertFalse(guest.isMicrophoneEnabled)
        run { host.call.videoOff(true) }
        assertFalse(guest.isCameraEnabled)
        run { host.call.screenOff() }
        assertTrue(guest.getTrackPublication(Track.Source.SCREEN_SHARE)!!.muted)
        run { host.call.kick() }
        eventually { guestSession.sessionState == RoomSessionState.DISCONNECTED }

        run { host.call.end() }
        eventually { hostSession.sessionState == RoomSessionState.DISCONNECTED }
    }
}
