/*
 * Exposes a Room's remote participants through the Remote interface as coroutine flows. The
 * participants StateFlow comes from getFlow over the room's remoteParticipants property, and both
 * observeParticipants and videoTracks build on that map. moderation wraps one participant,
 * together with the room and roomService, in a RemoteItemImpl.
 */
package dev.draneren.data.repository.hub.remote

import dev.draneren.android.room.Room
import dev.draneren.android.room.participant.Participant
import dev.draneren.android.room.participant.RemoteParticipant
import dev.draneren.android.room.track.Track
import dev.draneren.android.room.track.VideoTrack
import dev.draneren.android.util.getFlow
import dev.draneren.core.remote.Remote
import dev.draneren.core.remote.RemoteItem
import dev.draneren.data.repository.network.RoomService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

class RemoteParticipantImpl(
    val room: Room,
    val roomService: RoomService,
) : Remote {
    override val participants: StateFlow<Map<Participant.Identity, RemoteParticipant>>
        get() = getFlow(room::remoteParticipants)

    // Emits every current participant once, then each participant whose identity has not been seen yet.
    override fun observeParticipants(): Flow<RemoteParticipant> = flow {
        // The set is created inside the flow builder, so each collector tracks its own identities.
        val seen = mutableSetOf<Participant.Identity>()

        room.remoteParticipants.forEach { (identity, remote) ->
            seen += identity
            emit(remote)
        }

        // Identities from the snapshot are already in seen, so they are skipped here, and a
        // participant who leaves and rejoins with the same identity is not emitted again.
        getFlow(room::remoteParticipants)
            .collect { participants ->
                participants.forEach { (identity, remote) ->
                    if (seen.add(identity)) emit(remote)
                }
            }
    }

    /**
     * flatMapLatest drops the previous per-participant flows whenever the participants map
     * changes, so only the current participants contribute tracks.
     */
    override fun videoTracks(
        includeCamera: Boolean,
        includeScreenShare: Boolean,
    ): Flow<List<VideoTrack>> = participants
        .flatMapLatest { participants ->
            val tracks: List<Flow<VideoTrack?>> = participants.values.map { participant ->
                getFlow(participant::videoTrackPublications)
                    .map {
                        // List order sets priority: with both flags set, a participant who is
                        // screen sharing yields only the screen-share track. With both flags false
                        // the list is empty and the result is null.
                        val sources = buildList {
                            if (includeScreenShare) add(Track.Source.SCREEN_SHARE)
                            if (includeCamera) add(Track.Source.CAMERA)
                        }

                        // The first matching publication wins even if its track is null or not
                        // video, giving null without falling back to the camera.
                        sources.firstNotNullOfOrNull(participant::getTrackPublication)?.track as? VideoTrack
                    }
            }

            // combine over no flows would never emit, so a room with no participants maps straight
            // to an empty list.
            if (tracks.isEmpty())
                flowOf(emptyList())
            else
                combine(tracks) { it.filterNotNull().distinctBy(VideoTrack::sid) }
        }

    override fun moderation(participant: RemoteParticipant): RemoteItem = RemoteItemImpl(
        participant = participant,
        room = room,
        roomService = roomService,
    )
}
