/*
 * Stand-in for the media client library's participants, written from the SDK's callers. The local
 * participant keeps its tracks and publications for real and tells the in-process MediaServer of
 * every change; remote participants mirror what the other members of the room publish.
 */
package dev.draneren.android.room.participant

import dev.draneren.android.room.MediaServer
import dev.draneren.android.room.Room
import dev.draneren.android.room.datastream.StreamTextOptions
import dev.draneren.android.room.datastream.TextStreamInfo
import dev.draneren.android.room.track.LocalAudioTrack
import dev.draneren.android.room.track.LocalAudioTrackOptions
import dev.draneren.android.room.track.LocalScreencastVideoTrack
import dev.draneren.android.room.track.LocalVideoTrack
import dev.draneren.android.room.track.Track
import dev.draneren.android.room.track.TrackPublication
import dev.draneren.android.room.track.VideoCodec
import dev.draneren.android.room.track.VideoEncoding
import dev.draneren.android.room.track.screencapture.ScreenCaptureParams
import dev.draneren.android.util.flowDelegate
import java.util.UUID

/**
 * Models room participants whose observable state lives in flow-backed properties. On the local
 * participant, publishing and unpublishing rebuild the publication map through updatePublications,
 * and muting calls refresh. Either way the video publication list and the microphone and camera
 * flags are recomputed, and then peers are notified through MediaServer.forEachPeer. Text is sent
 * through the same call, under a random stream id. Audio level, speaking state and connection
 * quality have no setter, so they stay at zero, false and UNKNOWN.
 */
enum class ConnectionQuality { UNKNOWN }

data class VideoTrackPublishOptions(
    val videoEncoding: VideoEncoding? = null,
    val simulcast: Boolean = true,
    val videoCodec: String = VideoCodec.VP8.codecName,
)

open class Participant(identity: Identity?) {
    data class Identity(val value: String)

    enum class State { JOINING, ACTIVE, DISCONNECTED }

    var identity: Identity? by flowDelegate(identity)
        internal set
    var state: State by flowDelegate(State.JOINING)
        internal set
    val audioLevel: Float by flowDelegate(0f)
    val isSpeaking: Boolean by flowDelegate(false)
    var isMicrophoneEnabled: Boolean by flowDelegate(false)
        private set
    var isCameraEnabled: Boolean by flowDelegate(false)
        private set
    val connectionQuality: ConnectionQuality by flowDelegate(ConnectionQuality.UNKNOWN)

    /** Keyed by track sid. */
    var trackPublications: Map<String, TrackPublication> by flowDelegate(emptyMap())
        private set
    var videoTrackPublications: List<Pair<TrackPublication, Track?>> by flowDelegate(emptyList())
        private set

    fun getTrackPublication(source: Track.Source): TrackPublication? =
        trackPublications.values.firstOrNull { it.source == source }

    @Synchronized
    internal fun updatePublications(change: (MutableMap<String, TrackPublication>) -> Unit) {
        trackPublications = trackPublications.toMutableMap().also(change)
        refresh()
    }

    /** Recomputes what follows from the publications and their muted state. */
    internal fun refresh() {
        videoTrackPublications = trackPublications.values
            .filter { it.kind == Track.Kind.VIDEO }
            .map { it to it.track }
        isMicrophoneEnabled = getTrackPublication(Track.Source.MICROPHONE)?.muted == false
        isCameraEnabled = getTrackPublication(Track.Source.CAMERA)?.muted == false
    }
}

class RemoteParticipant(identity: Identity?) : Participant(identity)

class LocalParticipant internal constructor(private val room: Room) : Participant(null) {
    var isScreenShareEnabled: Boolean by flowDelegate(false)
        private set
    private var defaultVideoTrack: LocalVideoTrack? = null
    private var defaultAudioTrack: LocalAudioTrack? = null

    /** Built from the room's default options when first asked for. */
    @Synchronized
    fun getOrCreateDefaultVideoTrack(): LocalVideoTrack = defaultVideoTrack
        ?: LocalVideoTrack(Track.Source.CAMERA, room.options.defaultLocalVideoTrackOptions).also { defaultVideoTrack = it }

    @Synchronized
    fun getOrCreateDefaultAudioTrack(): LocalAudioTrack = defaultAudioTrack
        ?: LocalAudioTrack(room.options.defaultLocalAudioTrackOptions).also { defaultAudioTrack = it }

    suspend fun setMicrophoneEnabled(enabled: Boolean) = setTrackEnabled(getOrCreateDefaultAudioTrack(), enabled)

    suspend fun setCameraEnabled(enabled: Boolean) = setTrackEnabled(getOrCreateDefaultVideoTrack(), enabled)

    /** Enabling publishes the track when it is not yet published; disabling mutes it. */
    private fun setTrackEnabled(track: Track, enabled: Boolean) {
        val publication = trackPublications[track.sid]
        if (publication != null) setMuted(publication, !enabled)
        else if (enabled) publish(track, null)
    }

    suspend fun publishVideoTrack(
        track: LocalVideoTrack,
        options: VideoTrackPublishOptions = VideoTrackPublishOptions(),
    ) = publish(track, options)

    suspend fun publishAudioTrack(track: LocalAudioTrack) = publish(track, null)

    /** Publishing a published track only replaces its publish options. */
    private fun publish(track: Track, options: VideoTrackPublishOptions?) {
        trackPublications[track.sid]?.let { publication ->
            if (options != null) publication.options = options
            return
        }
        val publication = TrackPublication(track, muted = false, options = options)
        updatePublications { it[publication.sid] = publication }
        if (track.source == Track.Source.SCREEN_SHARE) isScreenShareEnabled = true
        MediaServer.forEachPeer(room) { it.onPublished(this, publication) }
    }

    fun unpublishTrack(track: Track) {
        val publication = trackPublications[track.sid] ?: return
        updatePublications { it.remove(publication.sid) }
        if (track.source == Track.Source.SCREEN_SHARE) isScreenShareEnabled = false
        MediaServer.forEachPeer(room) { it.onUnpublished(this, publication) }
    }

    internal fun setMuted(publication: TrackPublication, muted: Boolean) {
        publication.muted = muted
        refresh()
        MediaServer.forEachPeer(room) { it.onMuted(this, publication) }
    }

    suspend fun restartAudioTrack(options: LocalAudioTrackOptions) {
        getOrCreateDefaultAudioTrack().options = options
    }

    suspend fun setScreenShareEnabled(enabled: Boolean, screenCaptureParams: ScreenCaptureParams) {
        val current = getTrackPublication(Track.Source.SCREEN_SHARE)?.track
        if (!enabled) current?.let { unpublishTrack(it) }
        else if (current == null) publish(LocalScreencastVideoTrack(screenCaptureParams), null)
    }

    /** Delivers text to the handlers the other members registered for the topic. */
    suspend fun sendText(text: String, options: StreamTextOptions): Result<TextStreamInfo> {
        val sender = identity ?: return Result.failure(IllegalStateException("Not connected"))
        val info = TextStreamInfo(UUID.randomUUID().toString(), options.topic)
        val connected = MediaServer.forEachPeer(room) { it.receiveText(info, text, sender) }
        return if (connected) Result.success(info) else Result.failure(IllegalStateException("Not connected"))
    }
}
