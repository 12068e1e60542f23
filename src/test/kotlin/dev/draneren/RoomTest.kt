/*
 * Covers room sessions from the SDK's side. A host join logs in, creates the room and connects
 * with the requested media. Builder options set noise reduction, capture size and simulcast on the
 * tracks. Join rejects a duplicate room, an empty name and a failed login, and connect joins
 * existing rooms as a guest but fails for unknown ones. Sessions are left one at a time or all
 * together, and clearRoom ends the room for a connected guest, while a refused clearRoom request
 * only logs.
 */
package dev.draneren

import dev.draneren.android.room.track.Track
import dev.draneren.android.room.track.VideoPreset169
import dev.draneren.core.RoomSessionState
import dev.draneren.domain.models.VideoCodecOptions
import dev.draneren.utils.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RoomTest : SdkTest() {
    /**
     * A getter, so each use reads the prefs of the current context, the file the SDK keeps
     * user_token in.
     */
    private val prefs get() = context.getSharedPreferences("draneren_prefs", 0)

    @Test
    fun hostJoinLogsInCreatesTheRoomAndConnectsWithMicAndCameraAsAsked() {
        val sdk = sdk()
        val room = roomName()
        val session = run { sdk.join(room, audio = true, video = false) }!!
        connected(session)
        assertSame(session, sdk.getSession(room))
        // After the join, the login token is stored under user_token.
        assertNotNull(prefs.getString("user_token", null))
        assertTrue(session.local.participant.isMicrophoneEnabled)
        assertFalse(session.local.participant.isCameraEnabled)
        assertEquals(LOGIN, session.local.participant.identity!!.value)
    }

    @Test
    fun builderOptionsShapeTheRoomsTracks() {
        // Each with-call returns the SDK, so the options chain together and apply to the joins
        // that follow.
        val sdk = sdk().withNoiseCancellation(true)
            .withVideoCaptureParameter(VideoPreset169.H216.capture)
            .withVideoPublishOptions(VideoCodecOptions(simulcast = false))
        val session = run { sdk.join(roomName()) }!!
        val local = session.local.participant
        assertTrue(local.getOrCreateDefaultAudioTrack().options.noiseReduction)
        assertEquals(VideoPreset169.H216.capture, local.getOrCreateDefaultVideoTrack().options.captureParameter)
        // Simulcast is visible only on a publication, so the camera is published first.
        run { session.local.publishVideoStream() }
        assertEquals(false, local.getTrackPublication(Track.Source.CAMERA)!!.options!!.simulcast)
    }

    @Test
    fun joinFailsForADuplicateAnEmptyNameAndAFailedLogin() {
        val sdk = sdk()
        val room = roomName()
        run { sdk.join(room) }
        assertThrows(IllegalArgumentException::class.java) { run { sdk.join(room) } }
        // Only the message is pinned down here, not the exception type.
        val empty = assertThrows(Exception::class.java) { run { sdk.join("") } }
        assertEquals("Room name cannot be empty", empty.message)
        // The failed join leaves no session under the empty name.
        assertNull(sdk.getSession(""))

        // Clearing the prefs drops the stored token, so the next join must log in with the wrong
        // password.
        prefs.edit().clear().commit()
        val wrong = sdk(config.copy(password = "wrong"))
        val failed = assertThrows(Exception::class.java) { run { wrong.join(roomName()) } }
        assertEquals("Authentication failed", failed.message)
        // A failed login registers no session.
        assertTrue(wrong.sessions.isEmpty())
    }

    @Test
    fun guestConnectsToAnExistingRoomOnly() {
        val room = roomName()
        host(room)
        val sdk = sdk()
        val session = run { sdk.connect(room) }!!
        connected(session)
        // A guest gets a generated identity that starts with guest-, not the login name.
        assertTrue(session.local.participant.identity!!.value.startsWith("guest-"))
        assertEquals(1, session.remote.participants.value.size)
        assertFalse(session.local.participant.isMicrophoneEnabled)

        val missing = assertThrows(Exception::class.java) { run { sdk.connect(roomName()) } }
        assertEquals("Room not found", missing.message)
        // The failed connect leaves only the first room registered.
        assertEquals(setOf(room), sdk.sessions.keys)
    }

    @Test
    fun sessionsAreListedAndLeftByNameBySessionAndAll() {
        val sdk = sdk()
        val (a, b, c) = List(3) { roomName() }
        val first = run { sdk.join(a) }!!
        val second = run { sdk.join(b) }!!
        run { sdk.join(c) }
        assertEquals(setOf(a, b, c), sdk.sessions.keys)

        // leaveRoom accepts a room name or a session; both forms remove the session, and the
        // session left by name reports DISCONNECTED.
        sdk.leaveRoom(a)
        sdk.leaveRoom(second)
        assertEquals(RoomSessionState.DISCONNECTED, first.sessionState)
        assertEquals(setOf(c), sdk.sessions.keys)
        run { sdk.leaveAllRooms() }
        assertTrue(sdk.sessions.isEmpty())
    }

    @Test
    fun clearRoomEndsTheRoomOnTheBackendAndOnlyLogsAFailure() {
        val room = roomName()
        host(room)
        val guest = guest(room)
        val sdk = sdk()
        run { sdk.clearRoom(room) }
        eventually { guest.sessionState == RoomSessionState.DISCONNECTED }

        // With a refused token clearRoom must return without throwing, since the failure is only
        // logged.
        SessionManager.authToken = "not-a-token"
        run { sdk.clearRoom(room) }
    }
}
