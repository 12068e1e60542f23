/*
 * Wraps the room's local participant for the Local interface. Microphone, camera and noise or echo
 * settings are passed straight to the participant. Default audio and video tracks are fetched or
 * created, then published or unpublished. Audio device queries, selection and change listeners go
 * through the room's audio switch handler; when the handler is null, these calls do nothing.
 * Screen sharing is delegated to a lazily built ScreenShareImpl over the same room.
 */
package dev.draneren.data.repository.hub.local

import com.twilio.audioswitch.AudioDevice
import dev.draneren.android.room.Room
import dev.draneren.android.room.participant.LocalParticipant
import dev.draneren.android.room.participant.VideoTrackPublishOptions
import dev.draneren.android.room.track.CameraPosition
import dev.draneren.android.room.track.LocalAudioTrackOptions
import dev.draneren.android.room.track.LocalVideoTrack
import dev.draneren.android.room.track.Track
import dev.draneren.core.local.Local
import dev.draneren.core.local.ScreenShare
import dev.draneren.data.repository.hub.BaseParticipantImpl
import dev.draneren.data.repository.hub.ScreenShareImpl
import dev.draneren.domain.models.VideoCodecOptions
import dev.draneren.utils.Constants
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class LocalParticipantImpl(
    val room: Room,
    val debug: Boolean = false
) : BaseParticipantImpl(room.localParticipant), Local {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Looked up from the room on first use; the base class receives the same room's local
     * participant at construction.
     */
    override val participant: LocalParticipant by lazy { room.localParticipant }
    override val screen: ScreenShare by lazy { ScreenShareImpl(room) }

    override suspend fun setMicrophoneEnabled(enabled: Boolean) {
        participant.setMicrophoneEnabled(enabled)
    }

    override suspend fun setCameraEnabled(enabled: Boolean) {
        participant.setCameraEnabled(enabled)
    }


    override fun switchCamera() {
        Constants.consoleLog(true, "SwitchCam")
        val publication = participant.getTrackPublication(Track.Source.CAMERA)
        // Returns without action when there is no camera publication or its track is not a
        // LocalVideoTrack.
        val localVideoTrack = publication?.track as? LocalVideoTrack ?: return

        val currentCamera = localVideoTrack.options.position
        // FRONT and BACK swap; any other position yields null, which is passed to switchCamera as
        // is.
        val newPosition = when (currentCamera) {
            CameraPosition.FRONT -> CameraPosition.BACK
            CameraPosition.BACK -> CameraPosition.FRONT
            else -> null
        }

        localVideoTrack.switchCamera(position = newPosition)
    }


    override suspend fun publishVideoStream(withCamera: Boolean, options: VideoTrackPublishOptions?) {
        val videoTrack = participant.getOrCreateDefaultVideoTrack()
        if (withCamera) {
            setCameraEnabled(true)
        }
        // A non-null videoPublishOptions takes precedence and the options argument is ignored;
        // otherwise options is used when given, else the participant's default publish call.
        if (videoPublishOptions == null) {
            if (options != null) {
                participant.publishVideoTrack(videoTrack, options)
            } else participant.publishVideoTrack(videoTrack)
        } else {
            val videoTrackPublishOptions = VideoTrackPublishOptions(
                videoEncoding = videoPublishOptions!!.videoEncoding,
                simulcast = videoPublishOptions!!.simulcast,
                videoCodec = videoPublishOptions!!.videoCodec,
            )
            participant.publishVideoTrack(videoTrack, videoTrackPublishOptions)
        }
    }

    override suspend fun publishAudioStream(withMicrophone: Boolean) {
        val track = participant.getOrCreateDefaultAudioTrack()
        if (withMicrophone) setMicrophoneEnabled(true)
        participant.publishAudioTrack(track)
    }

    override fun unpublishVideoStream() {
        val videoTrack = participant.getOrCreateDefaultVideoTrack()
        participant.unpublishTrack(videoTrack)
    }

    override fun unpublishAudioStream() {
        val audioTrack = participant.getOrCreateDefaultAudioTrack()
        participant.unpublishTrack(audioTrack)
    }

    /**
     * Kept so the previous listener can be unregistered when a new one is set.
     */
    private var audioDeviceChangeListener: ((List<AudioDevice>, AudioDevice?) -> Unit)? = null

    override val selectedAudioDevice: AudioDevice?
        get() = room.audioSwitchHandler?.selectedAudioDevice

    override val availableAudioDevices: List<AudioDevice>
        get() = room.audioSwitchHandler?.availableAudioDevices ?: emptyList()

    override fun selectAudioDevice(device: AudioDevice?) {
        room.audioSwitchHandler?.selectDevice(device)
    }

    override fun setAudioDeviceChangeListener(listener: ((List<AudioDevice>, AudioDevice?) -> Unit)?) {
        // The old listener is removed first, so this object keeps at most one registered; passing
        // null only removes it. Without a handler the listener is still stored but never
        // registered.
        audioDeviceChangeListener?.let {
            room.audioSwitchHandler?.unregisterAudioDeviceChangeListener(it)
        }
        audioDeviceChangeListener = listener
        listener?.let { room.audioSwitchHandler?.registerAudioDeviceChangeListener(it) }
    }

    override suspend fun setNoiseAndEchoCancellationEnabled(enabled: Boolean) {
        // One flag drives both noise and echo reduction, and the audio track is restarted with
        // these options.
        participant.restartAudioTrack(
            LocalAudioTrackOptions(noiseReduction = enabled, echoReduction = enabled)
        )
    }

    companion object {
        val TAG = "localParticipantImpl"
    }

    /**
     * Read by publishVideoStream, which copies only its encoding, simulcast and codec into the
     * publish options.
     */
    var videoPublishOptions: VideoCodecOptions? = null

}
