package dev.draneren.core.local

import com.twilio.audioswitch.AudioDevice

import dev.draneren.android.room.participant.LocalParticipant
import dev.draneren.android.room.participant.VideoTrackPublishOptions
import dev.draneren.core.baseParticipant.BaseParticipant

/**
 * Interface representing the local participant in a video call.
 */
public interface Local : BaseParticipant {
    /**
     * Provides access to the local participant.
     */
    public val participant: LocalParticipant

    /**
     * Switches between front and back camera.
     */
    public fun switchCamera()

    /**
     * Enables or disables the microphone.
     * @param enabled - Whether to enable (true) or disable (false) the microphone.
     */
    public suspend fun setMicrophoneEnabled(enabled: Boolean)

    /**
     * Enables or disables the camera.
     * @param enabled - Whether to enable (true) or disable (false) the camera.
     */
    public suspend fun setCameraEnabled(enabled: Boolean)

    /**
     * Publishes the local video stream.
     * @param withCamera - Whether to publish with the camera.
     * @param options - Options for the video track.
     */
    public suspend fun publishVideoStream(
        withCamera: Boolean = true,
        options: VideoTrackPublishOptions? = null,
    )

    /**
     * Publishes the local audio stream.
     * @param withMicrophone - Whether to publish with the microphone.
     */
    public suspend fun publishAudioStream(withMicrophone: Boolean = true)

    /**
     * Unpublishes the local video stream.
     */
    public fun unpublishVideoStream()

    /**
     * Unpublishes the local audio stream.
     */
    public fun unpublishAudioStream()

    /**
     * Provides access to screen share functionality.
     */
    public val screen: ScreenShare

    /**
     * Gets the currently selected audio device.
     */
    public val selectedAudioDevice: AudioDevice?

    /**
     * Gets the list of available audio devices.
     */
    public val availableAudioDevices: List<AudioDevice?>

    /**
     * Selects an audio device.
     * @param device - The audio device to select.
     */
    public fun selectAudioDevice(device: AudioDevice?)

    /**
     * Sets a listener for audio device changes.
     * @param listener - A listener to be called when the audio devices change.
     */
    public fun setAudioDeviceChangeListener(listener: ((List<AudioDevice>, AudioDevice?) -> Unit)?)

    /**
     * Enables or disables noise and echo cancellation.
     * @param enabled - Whether to enable (true) or disable (false) the feature.
     */
    public suspend fun setNoiseAndEchoCancellationEnabled(enabled: Boolean)
}
