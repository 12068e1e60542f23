/*
 * Wraps a remote participant of a room and turns kick and mute calls into RoomService requests
 * that carry the room's name and the given identity, while other participant behaviour comes from
 * BaseParticipantImpl.
 */
package dev.draneren.data.repository.hub.remote

import dev.draneren.android.room.Room
import dev.draneren.android.room.participant.RemoteParticipant
import dev.draneren.core.remote.RemoteItem
import dev.draneren.data.repository.hub.BaseParticipantImpl
import dev.draneren.data.repository.network.RoomService
import dev.draneren.domain.models.request.RoomAndIdentityRequest

internal class RemoteItemImpl(
    override val participant: RemoteParticipant,
    private val room: Room,
    private val roomService: RoomService
) : BaseParticipantImpl(participant), RemoteItem {

    override suspend fun kick(identity: String) {
        // The identity argument is sent as given and is not read from the wrapped participant, so
        // any identity in this room can be targeted.
        roomService.kickParticipant(RoomAndIdentityRequest(room_name = room.name.toString(), identity = identity))
    }

    override suspend fun mute(identity: String) {
        roomService.muteParticipant(RoomAndIdentityRequest(room_name = room.name.toString(), identity = identity))
    }
}
