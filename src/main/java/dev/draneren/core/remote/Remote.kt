/*
 * Declares what a room session exposes about its other participants: a current map keyed by
 * identity, flows of participants and of their video tracks, and a moderation handle per
 * participant.
 */
package dev.draneren.core.remote

import dev.draneren.android.room.participant.Participant
import dev.draneren.android.room.participant.RemoteParticipant
import dev.draneren.android.room.track.VideoTrack
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * The other participants of a room session.
 */
interface Remote {
    val participants: StateFlow<Map<Participant.Identity, RemoteParticipant>>

    fun observeParticipants(): Flow<RemoteParticipant>

    /**
     * Both sources default to true, so passing includeCamera = false leaves screen-share tracks
     * only.
     */
    fun videoTracks(
        includeCamera: Boolean = true,
        includeScreenShare: Boolean = true,
    ): Flow<List<VideoTrack>>

    fun moderation(participant: RemoteParticipant): RemoteItem
}
