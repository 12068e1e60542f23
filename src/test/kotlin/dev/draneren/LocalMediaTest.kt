/*
 * Drives a host session's local media controls and checks them against the participant and the
 * recorded flows. The first test toggles microphone and camera, switches the camera, turns off
 * noise and echo cancellation, and unpublishes tracks. The second lists and selects audio devices
 * with and without a change listener. The third starts screen share, attaches a renderer and
 * stops.
 */
package dev.draneren

import android.content.Intent
import android.content.pm.PackageManager
import android.view.SurfaceView
import com.twilio.audioswitch.AudioDevice
import dev.draneren.android.renderer.SurfaceViewRenderer
import dev.draneren.android.room.track.CameraPosition
import dev.draneren.android.room.track.LocalVideoTrack
import dev.draneren.android.room.track.Track
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LocalMediaTest : SdkTest() {
    @Test
    fun micCameraAndTheirTracksFollowTheLocalCalls() {
        val local = host().local
        // The assertions at the end compare the full sequence of values recorded from these two
        // flows.
        val mic = local.isMicrophoneEnabled.record()
        val video = local.videoTrack().record()
        run {
            local.setMicrophoneEnabled(true)
            local.setCameraEnabled(true)
        }
        val camera = local.videoTrack(Track.Source.CAMERA) as LocalVideoTrack
        assertTrue(local.participant.isCameraEnabled)

        local.switchCamera()
        // The camera starts front-facing, so one switch gives BACK.
        assertEquals(CameraPosition.BACK, camera.options.position)
        run { local.setNoiseAndEchoCancellationEnabled(false) }
        val audio = local.participant.getOrCreateDefaultAudioTrack().options
        assertFalse(audio.noiseReduction || audio.echoReduction)

        local.unpublishVideoStream()
        local.unpublishAudioStream()
        assertNull(local.videoTrack(Track.Source.CAMERA))
        assertFalse(local.participant.isMicrophoneEnabled)
        run { local.publishAudioStream() }
        // Microphone history: off at start, on, off after unpublishAudioStream, then on again
        // after publishAudioStream.
        assertEquals(listOf(false, true, false, true), mic)
        // Video history: none, the camera track, then none after unpublishVideoStream; switching
        // the camera emits no new track.
        assertEquals(listOf(null, camera, null), video)
    }

    @Test
    fun audioDevicesAreListedSelectedAndHeardOf() {
        // With telephony declared the device offers an earpiece, and the test expects it to be the
        // initial selection.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        val local = host().local
        assertTrue(local.selectedAudioDevice is AudioDevice.Earpiece)
        val speaker = local.availableAudioDevices.single { it is AudioDevice.Speakerphone }
        val heard = mutableListOf<AudioDevice?>()
        local.setAudioDeviceChangeListener { _, selected -> heard += selected }

        local.selectAudioDevice(speaker)
        assertEquals(speaker, local.selectedAudioDevice)
        assertEquals(listOf(speaker), heard)
        // Once the listener is cleared, the next selection is not heard, so heard keeps its single
        // entry.
        local.setAudioDeviceChangeListener(null)
        local.selectAudioDevice(local.availableAudioDevices.first { it is AudioDevice.Earpiece })
        assertEquals(1, heard.size)
    }

    @Test
    fun screenShareStartsShowsInAViewAndStops() {
        val local = host().local
        val screen = local.screen
        val enabled = screen.isScreenShareEnabled.record()
        run { screen.start(Intent()) }
        val renderer = SurfaceViewRenderer(context)
        run { screen.attachSharedScreen(renderer) }
        // A plain SurfaceView is refused with IllegalArgumentException, while the
        // SurfaceViewRenderer above was accepted.
        assertThrows(IllegalArgumentException::class.java) { run { screen.attachSharedScreen(SurfaceView(context)) } }

        assertTrue(renderer in (local.videoTrack(Track.Source.SCREEN_SHARE) as LocalVideoTrack).sinks)
        screen.stop()
        assertNull(local.videoTrack(Track.Source.SCREEN_SHARE))
        // Off, then on after start, then off after stop.
        assertEquals(listOf(false, true, false), enabled)
    }
}
