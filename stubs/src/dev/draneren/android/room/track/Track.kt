/*
 * Stand-in for the media client library's tracks and publications, written from the SDK's callers.
 * Tracks carry no media: they keep their options, their renderers and their publication state.
 */
package dev.draneren.android.room.track

import dev.draneren.android.room.participant.VideoTrackPublishOptions
import dev.draneren.android.room.track.screencapture.ScreenCaptureParams
import dev.draneren.android.util.flowDelegate
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import livekit.org.webrtc.VideoSink

open class Track(
    val kind: Kind,
    val source: Source,
    val sid: String = newSid(),
) {
    enum class Kind { AUDIO, VIDEO }

    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE }
}

private fun newSid() = "TR_" + UUID.randomUUID().toString().take(12)

open class VideoTrack(source: Source, sid: String = newSid()) :
    Track(Kind.VIDEO, source, sid) {
    private val renderers = CopyOnWriteArraySet<VideoSink>()

    /** The sinks this track renders into. */
    val sinks: Set<VideoSink> get() = renderers

    fun addRenderer(sink: VideoSink) {
        renderers += sink
    }

    fun removeRenderer(sink: VideoSink) {
        renderers -= sink
    }
}

open class LocalVideoTrack(source: Source, options: LocalVideoTrackOptions) : VideoTrack(source) {
    var options: LocalVideoTrackOptions by flowDelegate(options)
        private set

    /** A null position keeps the current camera. */
    fun switchCamera(position: CameraPosition?) {
        options = options.copy(position = position ?: return)
    }

    fun restartTrack(options: LocalVideoTrackOptions) {
        this.options = options
    }
}

class LocalScreencastVideoTrack(val params: ScreenCaptureParams) :
    LocalVideoTrack(Source.SCREEN_SHARE, LocalVideoTrackOptions(position = null)) {
    /** There is no capture to end here; unpublishing the track ends the share. */
    fun stop() {}
}

class LocalAudioTrack(options: LocalAudioTrackOptions) : Track(Kind.AUDIO, Source.MICROPHONE) {
    var options: LocalAudioTrackOptions = options
        internal set
}

open class TrackPublication(
    track: Track,
    muted: Boolean,
    options: VideoTrackPublishOptions? = null,
) {
    val sid: String = track.sid
    val kind: Track.Kind = track.kind
    val source: Track.Source = track.source

    var track: Track? by flowDelegate<Track?>(track)
        internal set
    var muted: Boolean by flowDelegate(muted)
        internal set

    /** The options a local video track was published with. */
    var options: VideoTrackPublishOptions? = options
        internal set
}

class RemoteTrackPublication(track: Track, muted: Boolean) : TrackPublication(track, muted) {
    /** False while the local side has stopped receiving this track. */
    var isReceiving: Boolean = true
        private set

    fun setEnabled(enabled: Boolean) {
        isReceiving = enabled
    }
}

enum class CameraPosition { FRONT, BACK }

data class VideoCaptureParameter(val width: Int, val height: Int, val maxFps: Int)

enum class VideoPreset169(val capture: VideoCaptureParameter) {
    H180(VideoCaptureParameter(320, 180, 15)),
    H216(VideoCaptureParameter(384, 216, 15)),
}

data class VideoEncoding(val maxBitrate: Int, val maxFps: Int)

enum class VideoCodec(val codecName: String) { VP8("vp8") }

data class LocalVideoTrackOptions(
    val position: CameraPosition? = CameraPosition.FRONT,
    val captureParameter: VideoCaptureParameter = VideoPreset169.H216.capture,
)

data class LocalAudioTrackOptions(
    val noiseReduction: Boolean = true,
    val echoReduction: Boolean = true,
    val autoGainControl: Boolean = true,
    val highBitrate: Boolean = false,
    val stereo: Boolean = false,
)
