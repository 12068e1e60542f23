/*
 * Checks video rendering on a session. Each renderer can be initialised only once, and mirroring
 * applies to a texture renderer. An added renderer becomes a sink of the camera track and shows in
 * videoRenderStateFlow. Pause and resume take down and then restore camera, microphone, sinks and
 * remote reception. The second test uses VideoRendererController, which initialises a call
 * renderer at most once and moves a renderer from one track to another.
 */
package dev.draneren

import dev.draneren.android.renderer.SurfaceViewRenderer
import dev.draneren.android.renderer.TextureViewRenderer
import dev.draneren.android.room.track.LocalVideoTrack
import dev.draneren.android.room.track.LocalVideoTrackOptions
import dev.draneren.android.room.track.RemoteTrackPublication
import dev.draneren.android.room.track.Track
import dev.draneren.android.room.track.VideoPreset169
import dev.draneren.domain.models.VideoRenderState
import dev.draneren.utils.VideoRendererController
import dev.draneren.utils.videoRenderStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RenderingTest : SdkTest() {
    @Test
    fun renderersFollowTheTrackThroughPauseResumeAndQualityChanges() {
        val room = roomName()
        val session = host(room, audio = true, video = true)
        val renderer = SurfaceViewRenderer(context)
        session.initVideoRenderer(renderer)
        // A second init of the same renderer throws IllegalStateException, while a different
        // renderer is still accepted.
        assertThrows(IllegalStateException::class.java) { session.initVideoRenderer(renderer) }
        val texture = TextureViewRenderer(context)
        session.initVideoRenderer(texture)
        session.setMirror(texture, true)
        assertTrue(texture.isMirrored)

        val track = session.local.videoTrack(Track.Source.CAMERA) as LocalVideoTrack
        val states = session.local.participant.videoRenderStateFlow().record()
        session.addRenderer(track, renderer)
        // The recorded state must settle on the camera track, unmuted and front-facing.
        eventually { states.lastOrNull() == VideoRenderState(track, isMuted = false, isFrontCamera = true) }

        guest(room, audio = true)
        // The guest joins with audio only, so the host sees exactly one publication from it.
        val heard = session.remote.participants.value.values.single().trackPublications.values.single() as RemoteTrackPublication
        session.pause()
        eventually { !session.local.participant.isCameraEnabled && !session.local.participant.isMicrophoneEnabled }
        // Pause detaches the renderer, stops receiving the guest's audio and marks the render
        // state muted.
        assertTrue(track.sinks.isEmpty())
        assertFalse(heard.isReceiving)
        assertTrue(states.last().isMuted)
        session.resume()
        eventually { session.local.participant.isCameraEnabled && session.local.participant.isMicrophoneEnabled }
        // Resume restores exactly the renderer that was attached before the pause.
        assertEquals(setOf(renderer), track.sinks)
        assertTrue(heard.isReceiving)

        session.changeVideoQuality()
        // Called with no argument, it switches the camera capture to the H216 preset.
        assertEquals(VideoPreset169.H216.capture, track.options.captureParameter)
        session.removeRenderer(track, renderer)
        assertTrue(track.sinks.isEmpty())
    }

    @Test
    fun controllerInitialisesTheCallRendererOnceAndRebindsTracks() {
        val sdk = sdk()
        val session = run { sdk.call.start(audio = false, video = true) }!!
        val renderer = SurfaceViewRenderer(context)
        val controller = VideoRendererController()
        controller.initIfNeeded(sdk, renderer)
        // A repeated initIfNeeded must not throw, unlike a second direct initVideoRenderer.
        controller.initIfNeeded(sdk, renderer)
        // The controller did initialise this renderer on the call session, so a direct init now
        // throws.
        assertThrows(IllegalStateException::class.java) { session.initVideoRenderer(renderer) }

        val camera = session.local.videoTrack(Track.Source.CAMERA)!!
        // A track built from default options and not tied to any session.
        val other = LocalVideoTrack(Track.Source.CAMERA, LocalVideoTrackOptions())
        controller.bindTrack(camera, renderer)
        // Binding a new track to the same renderer detaches it from the previous one.
        controller.bindTrack(other, renderer)
        assertTrue(camera.sinks.isEmpty())
        assertEquals(setOf(renderer), other.sinks)
        // clear detaches the renderer from the track it was last bound to.
        controller.clear(renderer)
        assertTrue(other.sinks.isEmpty())
    }
}
