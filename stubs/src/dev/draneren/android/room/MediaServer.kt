/*
 * Stand-in for the media server the client library talks to, in process: rooms keyed by server url
 * and room name. It moves no media; it tells each member what the others publish, mute and send,
 * and lets the backend stand-in remove or mute a participant, or close a room.
 */
package dev.draneren.android.room

import dev.draneren.android.events.DisconnectReason
import dev.draneren.android.events.RoomEvent
import dev.draneren.android.room.participant.Participant
import dev.draneren.android.room.track.Track

object MediaServer {
    private val rooms = mutableMapOf<String, MutableList<Room>>()
    private val keys = mutableMapOf<Room, String>()

    @Synchronized
    internal fun join(url: String, room: Room) {
        val key = "$url|${room.name}"
        val members = rooms.getOrPut(key) { mutableListOf() }
        members.forEach { other ->
            other.addRemote(room.localParticipant)
            room.addRemote(other.localParticipant)
        }
        members += room
        keys[room] = key
    }

    /** A reason is reported to the room that leaves, as when the server removes it. */
    @Synchronized
    internal fun leave(room: Room, reason: DisconnectReason?) {
        val key = keys.remove(room) ?: return
        val members = rooms.getValue(key)
        members -= room
        if (members.isEmpty()) rooms.remove(key)
        members.forEach { it.removeRemote(room.localParticipant) }
        room.localParticipant.state = Participant.State.DISCONNECTED
        reason?.let { room.emit(RoomEvent.Disconnected(room, null, it)) }
    }

    /** Runs action for every other member of room's room; false when room is not connected. */
    @Synchronized
    internal fun forEachPeer(room: Room, action: (Room) -> Unit): Boolean {
        val key = keys[room] ?: return false
        rooms.getValue(key).filter { it !== room }.forEach(action)
        return true
    }

    /** Removes the participant from every room of that name; false when it is in none. */
    @Synchronized
    fun remove(roomName: String, identity: String): Boolean =
        find(roomName, identity).onEach { leave(it, DisconnectReason.PARTICIPANT_REMOVED) }.isNotEmpty()

    /** Mutes or unmutes the participant's track from source; false when there is no such track. */
    @Synchronized
    fun mute(roomName: String, identity: String, source: Track.Source, muted: Boolean): Boolean =
        find(roomName, identity).mapNotNull { room ->
            room.localParticipant.getTrackPublication(source)?.also { room.localParticipant.setMuted(it, muted) }
        }.isNotEmpty()

    @Synchronized
    fun close(roomName: String) {
        keys.keys.filter { it.name == roomName }.forEach { leave(it, DisconnectReason.ROOM_DELETED) }
    }

    private fun find(roomName: String, identity: String) =
        keys.keys.filter { it.name == roomName && it.localParticipant.identity?.value == identity }
}
