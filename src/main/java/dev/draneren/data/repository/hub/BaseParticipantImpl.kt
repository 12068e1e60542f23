/*
 * Wraps a Participant and exposes its properties as Flows, each built by calling getFlow on a
 * property reference. Every getter builds a new Flow on each read rather than caching one. The
 * class is abstract, so subclasses supply the participant. The Flow form of videoTrack re-runs the
 * single-source lookup whenever the participant's video track publications change.
 */
package dev.draneren.data.repository.hub

import dev.draneren.android.room.participant.ConnectionQuality
import dev.draneren.android.room.participant.Participant
import dev.draneren.android.room.track.Track
import dev.draneren.android.room.track.VideoTrack
import dev.draneren.android.util.getFlow
import dev.draneren.core.baseParticipant.BaseParticipant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

abstract class BaseParticipantImpl(
    open val participant: Participant,
) : BaseParticipant {

    override val identity:
    Flow<Participant.Identity?>
        get() = participant::identity.getFlow()

    override val state:
    Flow<Participant.State>
        get() = participant::state.getFlow()

    override val audioLevel:
    Flow<Float>
        get() = participant::audioLevel.getFlow()

    override val isSpeaking:
    Flow<Boolean>
        get() = participant::isSpeaking.getFlow()

    override val isMicrophoneEnabled:
    Flow<Boolean>
        get() = participant::isMicrophoneEnabled.getFlow()

    override val isCameraEnabled:
    Flow<Boolean>
        get() = participant::isCameraEnabled.getFlow()

    override val connectionQuality:
    Flow<ConnectionQuality>
        get() = participant::connectionQuality.getFlow()

    /**
     * The result is null when the source has no publication, the publication has no track, or the
     * track is not a VideoTrack.
     */
    override fun videoTrack(source: Track.Source): VideoTrack? {
        val publication = participant.getTrackPublication(source)
        val video = publication?.track
        return video as? VideoTrack
    }

    override fun videoTrack(
        includeCamera: Boolean,
        includeScreenShare: Boolean,
    ): Flow<VideoTrack?> {
        // Screen share takes precedence over the camera when both are requested.
        val videoSources = buildList {
            if (includeScreenShare) {
                add(Track.Source.SCREEN_SHARE)
            }
            if (includeCamera) {
                add(Track.Source.CAMERA)
            }
        }

        // With both flags false, a single null is emitted and the participant is never observed.
        if (videoSources.isEmpty()) {
            return flowOf(null)
        }

        // Each publications emission is ignored as a value and triggers a fresh lookup in list
        // order, so the first source with a video track wins. For example, with both flags set and
        // only the camera published, the camera track is emitted. distinctUntilChanged drops
        // emissions where the chosen track is unchanged.
        return participant::videoTrackPublications
            .getFlow()
            .map {
                videoSources
                    .firstNotNullOfOrNull {
                        videoTrack(it)
                    }
            }
            .distinctUntilChanged()
    }
}
