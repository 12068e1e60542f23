/* Stand-in for the media client library's room events, written from the SDK's callers. */
package dev.draneren.android.events

import dev.draneren.android.room.Room
import dev.draneren.android.room.participant.Participant
import dev.draneren.android.room.participant.RemoteParticipant
import dev.draneren.android.room.track.Track
import dev.draneren.android.room.track.TrackPublication
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

enum class DisconnectReason { PARTICIPANT_REMOVED, ROOM_DELETED }

sealed class RoomEvent {
    object Connected : RoomEvent()
    class Disconnected(val room: Room, val error: Exception?, val reason: DisconnectReason) : RoomEvent()
    object Reconnecting : RoomEvent()
    object Reconnected : RoomEvent()
    class ParticipantConnected(val participant: RemoteParticipant) : RoomEvent()
    class ParticipantDisconnected(val participant: RemoteParticipant) : RoomEvent()
    class TrackSubscribed(val track: Track) : RoomEvent()
    class TrackUnsubscribed(val track: Track) : RoomEvent()
    class TrackPublished(val publication: TrackPublication, val participant: Participant) : RoomEvent()
    class TrackUnpublished(val publication: TrackPublication, val participant: Participant) : RoomEvent()
    object DataReceived : RoomEvent()
    object ActiveSpeakersChanged : RoomEvent()
    object ConnectionQualityChanged : RoomEvent()
}

/** A room's events; with no collector they are dropped. */
class RoomEvents internal constructor() {
    internal val mutableEvents = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    val events: SharedFlow<RoomEvent> = mutableEvents.asSharedFlow()
}
