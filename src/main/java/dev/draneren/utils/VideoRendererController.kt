/*
 * Keeps one video track attached to a renderer and initialises the renderer through the SDK's call
 * at most once.
 */
package dev.draneren.utils

import dev.draneren.android.renderer.SurfaceViewRenderer
import dev.draneren.android.room.track.VideoTrack
import dev.draneren.core.DraneRen

class VideoRendererController {
    private var boundTrack: VideoTrack? = null
    private var initialized = false
    fun initIfNeeded(sdk: DraneRen, renderer: SurfaceViewRenderer) {
        // Initialised once, through the call's session; later calls leave the renderer as it is.
        if (initialized) return
        sdk.call.initVideoRenderer(renderer)
        initialized = true
    }

    fun bindTrack(track: VideoTrack?, renderer: SurfaceViewRenderer) {
        // Same track, including null to null, returns early, so no renderer is added twice.
        if (boundTrack == track) return
        // Detaching first keeps one track on the renderer.
        boundTrack?.removeRenderer(renderer)
        boundTrack = track
        track?.addRenderer(renderer)

    }

    fun clear(renderer: SurfaceViewRenderer) {
        boundTrack?.removeRenderer(renderer)
        boundTrack = null
    }
}
