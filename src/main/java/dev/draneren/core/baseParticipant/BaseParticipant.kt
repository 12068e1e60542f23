package dev.draneren.core.baseParticipant

import dev.draneren.android.room.participant.ConnectionQuality
import dev.draneren.android.room.participant.Participant
import dev.draneren.android.room.track.Track
import dev.draneren.android.room.track.VideoTrack

import kotlinx.coroutines.flow.Flow

/**
 * Interface representing a participant in a video call.
 */
public interface BaseParticipant {
    /**
     * Nullable, so collectors must handle a null emission instead of assuming an identity is
     * always present.
     */
    public val identity: Flow<Participant.Identity?>
    /**
     * Like identity, this flow may emit null, so collectors need a fallback for a missing state.
     */
    public val state: Flow<Participant.State?>
    public val audioLevel: Flow<Float>
    public val isSpeaking: Flow<Boolean>
    public val isMicrophoneEnabled: Flow<Boolean>
    public val isCameraEnabled: Flow<Boolean>
    public val connectionQuality: Flow<ConnectionQuality>

    /**
     * Finds a video track with the given source.
     * @param source - The source type of the video track.
     * @return The video track matching the source, if found. Otherwise, null is returned.
     */
    public fun videoTrack(source: Track.Source): VideoTrack?

    public fun videoTrack(
        includeCamera: Boolean = true,
        includeScreenShare: Boolean = true,
    ): Flow<VideoTrack?>
}
