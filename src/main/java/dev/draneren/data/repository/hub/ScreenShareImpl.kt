/*
 * Connects screen sharing to the room's local participant. Starting passes the media projection
 * permission result to the participant as capture parameters. Stopping finds the screen share
 * publication, stops its track and unpublishes it. Attaching adds a view as a renderer of that
 * same track.
 */
package dev.draneren.data.repository.hub

import android.content.Intent
import android.view.SurfaceView
import dev.draneren.android.renderer.SurfaceViewRenderer
import dev.draneren.android.room.Room
import dev.draneren.android.room.track.LocalScreencastVideoTrack
import dev.draneren.android.room.track.LocalVideoTrack
import dev.draneren.android.room.track.Track
import dev.draneren.android.room.track.screencapture.ScreenCaptureParams
import dev.draneren.android.util.flow
import dev.draneren.core.local.ScreenShare
import kotlinx.coroutines.flow.StateFlow

class ScreenShareImpl(val room: Room) : ScreenShare {
    /**
     * Resolved from the room on first access and reused afterwards.
     */
    private val localParticipant by lazy { room.localParticipant }

    override val isScreenShareEnabled: StateFlow<Boolean>
        get() = (localParticipant::isScreenShareEnabled).flow

    override suspend fun start(mediaProjectionPermissionResultData: Intent) {
        localParticipant.setScreenShareEnabled(true, ScreenCaptureParams(mediaProjectionPermissionResultData))
    }

    override fun stop() {
        val publication = localParticipant.getTrackPublication(Track.Source.SCREEN_SHARE)
        // When nothing is published as SCREEN_SHARE, or the track is not a screencast track,
        // neither the stop nor the unpublish call runs.
        val screencastTrack = publication?.track as? LocalScreencastVideoTrack
        screencastTrack?.stop()
        screencastTrack?.let { localParticipant.unpublishTrack(it) }
    }

    override suspend fun attachSharedScreen(view: SurfaceView) {
        // Any other SurfaceView is rejected; without a screen share video track, the renderer is
        // simply not added.
        val renderer = view as? SurfaceViewRenderer
            ?: throw IllegalArgumentException("SurfaceView must be SurfaceViewRenderer")
        val publication = localParticipant.getTrackPublication(Track.Source.SCREEN_SHARE)
        val screencastTrack = publication?.track as? LocalVideoTrack
        screencastTrack?.addRenderer(renderer)
    }

}
