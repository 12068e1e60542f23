/*
 * Follows a host session's event streams while a guest joins with audio and then leaves. It
 * watches the session's own events, its state flow, and the SDK-wide stream that tags each event
 * with its room name. It also checks that the host stays connected and that no active speakers are
 * reported.
 */
package dev.draneren

import dev.draneren.core.DraneRenEvent
import dev.draneren.core.RoomSessionState
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EventsTest : SdkTest() {
    @Test
    fun aSecondParticipantComingAndGoingShowsInTheEvents() {
        val room = roomName()
        val sdk = sdk()
        val session = run { sdk.join(room) }!!
        val states = session.observeState().record()
        val events = session.observeEvents().record()
        val all = sdk.observeAllEvents().record()

        val guest = guest(room, audio = true)
        // TrackSubscribed is matched by equality with DraneRenEvent.TrackSubscribed itself,
        // TrackPublished by its type.
        eventually { events.any { it is DraneRenEvent.TrackPublished } && events.contains(DraneRenEvent.TrackSubscribed) }
        val joined = events.filterIsInstance<DraneRenEvent.ParticipantConnected>().single()
        assertEquals(guest.local.participant.identity, joined.participant.identity)
        assertEquals(room, all.first { it.event is DraneRenEvent.ParticipantConnected }.roomName)

        guest.release()
        eventually { events.any { it is DraneRenEvent.ParticipantDisconnected } }
        assertTrue(all.any { it.event is DraneRenEvent.ParticipantDisconnected })
        // The guest leaving must not change the host's own state.
        assertEquals(RoomSessionState.CONNECTED, states.last())
        assertEquals(RoomSessionState.DISCONNECTED, guest.sessionState)
        assertTrue(run { session.activeSpeakers.first() }.isEmpty())
    }
}
