/*
 * Turns a participant's video publications into a reactive render state and wraps publishing and
 * enabling of local camera and microphone tracks. The chosen publication feeds two flows, one for
 * its track and one for its muted flag, and the track feeds a camera-position flow.
 * transformLatest cancels the inner flow when the upstream value changes, so only the current
 * publication or track is followed. A JSON-object check sits alongside these helpers.
 */
package dev.draneren.utils

import dev.draneren.android.renderer.SurfaceViewRenderer
import dev.draneren.android.room.participant.LocalParticipant
import dev.draneren.android.room.participant.Participant
import dev.draneren.android.room.track.CameraPosition
import dev.draneren.android.room.track.LocalVideoTrack
import dev.draneren.android.room.track.Track
import dev.draneren.android.room.track.TrackPublication
import dev.draneren.android.room.track.VideoTrack
import dev.draneren.android.util.flow
import dev.draneren.domain.models.VideoRenderState
import kotlinx.coroutines.flow.*
import livekit.org.webrtc.EglBase
import org.json.JSONObject

// Screen share first, then camera, then whichever video publication comes first.
fun Participant.primaryVideoPublicationFlow(): Flow<TrackPublication?> {
    // The lambda runs again on every change to videoTrackPublications, and distinctUntilChanged
    // drops the result when the chosen publication stays the same.
    return ::videoTrackPublications.flow.map { videoTracks ->
        getTrackPublication(Track.Source.SCREEN_SHARE)
            ?: getTrackPublication(Track.Source.CAMERA)
            ?: videoTracks.firstOrNull()?.first
    }.distinctUntilChanged()
}

fun Flow<TrackPublication?>.videoTrackFlow(): Flow<VideoTrack?> {
    // A null publication emits a single null, and a track that is not a VideoTrack is cast to
    // null.
    return transformLatest { publication ->
        emitAll(
            publication?.let { pub -> pub::track.flow } ?: flowOf(null)
        )
    }.map { track -> track as? VideoTrack }
}

fun Flow<TrackPublication?>.mutedFlow(): Flow<Boolean> {
    // With no publication the flow reports muted as true, so a missing video reads the same as a
    // muted one.
    return transformLatest { publication ->
        emitAll(
            publication?.let { pub ->
                pub::muted.flow
            } ?: flowOf(true)
        )
    }
}

fun Flow<VideoTrack?>.cameraOptionsFlow(): Flow<CameraPosition?> {
    // Only a LocalVideoTrack exposes options, so other tracks give a null position, which the
    // combine below treats as not front.
    return transformLatest { track ->
        emitAll(
            (track as? LocalVideoTrack)?.let { videoTrack ->
                videoTrack::options.flow
            } ?: flowOf(null)
        )
    }.map { options -> options?.position }
}

fun SurfaceViewRenderer.safeInit(
    eglContext: EglBase.Context
) {
    // Returns early when handler is non-null, so init runs only while handler is null.
    if (handler != null) return
    init(eglContext, null)
}

fun Participant.videoRenderStateFlow(
    source: Track.Source = Track.Source.CAMERA
): Flow<VideoRenderState> {
    val primaryVideoPublication = primaryVideoPublicationFlow()
    val videoTrack = primaryVideoPublication.videoTrackFlow()
    val muted = primaryVideoPublication.mutedFlow()
    val cameraPosition = videoTrack
        .cameraOptionsFlow()

    // combine emits nothing until all three flows have emitted once, then emits again whenever any
    // of them changes.
    return combine(
        videoTrack,
        muted,
        cameraPosition
    ) { videoTrack, muted, position ->
        VideoRenderState(
            track = videoTrack,
            isMuted = muted,
            isFrontCamera = position == CameraPosition.FRONT
        )
    }
}

suspend fun LocalParticipant.publishVideoTrack(
    withCamera: Boolean = true
) {
    val videoTrack = getOrCreateDefaultVideoTrack()
    // When withCamera is true, the camera is enabled before the track is published.
    if (withCamera) {
        setCameraEnabled(true)
    }
    publishVideoTrack(videoTrack)
}

suspend fun LocalParticipant.publishAudioTrack(
    withMicrophone: Boolean = true
) {
    val audioTrack = getOrCreateDefaultAudioTrack()
    if (withMicrophone) {
        setMicrophoneEnabled(true)
    }
    publishAudioTrack(audioTrack)
}

fun LocalParticipant.unpublishVideoTrack() {
    val track = getOrCreateDefaultVideoTrack()
    unpublishTrack(track)
}

fun LocalParticipant.unpublishAudioTrack() {
    val track = getOrCreateDefaultAudioTrack()
    unpublishTrack(track)
}

suspend fun LocalParticipant.cameraEnable(
    enable: Boolean
) {
    setCameraEnabled(enable)
}

suspend fun LocalParticipant.microphoneEnable(
    enable: Boolean
) {
    setMicrophoneEnabled(enable)
}

fun String?.isJsonObject(): Boolean {
    // Null, empty or whitespace-only input returns false without parsing.
    if (this.isNullOrBlank()) return false
    return try {
        JSONObject(this)
        true
    } catch (e: Exception) {
        false
    }
}
