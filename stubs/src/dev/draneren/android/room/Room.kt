/*
 * Stand-in for the media client library's Room, written from the SDK's callers. connect reads the
 * identity and room name from the token the backend issued, joins the in-process MediaServer and
 * reports what the other members do as RoomEvents; no media is sent or received.
 */
package dev.draneren.android.room

import android.content.Context
import android.util.Base64
import dev.draneren.android.ConnectOptions
import dev.draneren.android.RoomOptions
import dev.draneren.android.audio.AudioSwitchHandler
import dev.draneren.android.events.RoomEvent
import dev.draneren.android.events.RoomEvents
import dev.draneren.android.renderer.SurfaceViewRenderer
import dev.draneren.android.renderer.TextureViewRenderer
import dev.draneren.android.room.datastream.TextStreamInfo
import dev.draneren.android.room.datastream.incoming.TextStreamReceiver
import dev.draneren.android.room.participant.LocalParticipant
import dev.draneren.android.room.participant.Participant
import dev.draneren.android.room.participant.RemoteParticipant
import dev.draneren.android.room.track.RemoteTrackPublication
import dev.draneren.android.room.track.Track
import dev.draneren.android.room.track.TrackPublication
import dev.draneren.android.room.track.VideoTrack
import dev.draneren.android.util.flowDelegate
import java.util.concurrent.ConcurrentHashMap
import livekit.org.webrtc.EglBase
import org.json.JSONObject

class Room internal constructor(context: Context, options: RoomOptions) {
    var options: RoomOptions = options
        private set
    var name: String? = null
        private set
    val localParticipant = LocalParticipant(this)
    var remoteParticipants: Map<Participant.Identity, RemoteParticipant> by flowDelegate(emptyMap())
        private set
    val activeSpeakers: List<Participant> by flowDelegate(emptyList())
    val adaptiveStream: Boolean get() = options.adaptiveStream
    val events = RoomEvents()
    val audioSwitchHandler: AudioSwitchHandler? = AudioSwitchHandler(context)

    /** The stand-in renders nothing, so its shared context holds no native EGL context. */
    private val eglContext = EglBase.Context { EglBase.Context.NO_CONTEXT }
    private val textStreamHandlers =
        ConcurrentHashMap<String, (TextStreamReceiver, Participant.Identity) -> Unit>()

    fun setRoomOptions(options: RoomOptions) {
        this.options = options
    }

    /** Fails for a blank url or a token whose payload names no identity and room. */
    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        require(url.isNotBlank()) { "Server url required" }
        val claims = try {
            val payload = token.split(".")[1]
            JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
        } catch (e: Exception) {
            throw IllegalArgumentException("Unreadable token", e)
        }
        name = claims.getString("room")
        localParticipant.identity = Participant.Identity(claims.getString("sub"))
        MediaServer.join(url, this)
        localParticipant.state = Participant.State.ACTIVE
        emit(RoomEvent.Connected)
        if (options.micEnabled) localParticipant.setMicrophoneEnabled(true)
        if (options.cameraEnabled) localParticipant.setCameraEnabled(true)
    }

    fun initVideoRenderer(viewRenderer: SurfaceViewRenderer) = viewRenderer.init(eglContext, null)

    fun initVideoRenderer(viewRenderer: TextureViewRenderer) = viewRenderer.init(eglContext, null)

    fun registerTextStreamHandler(topic: String, callback: (TextStreamReceiver, Participant.Identity) -> Unit) {
        textStreamHandlers[topic] = callback
    }

    fun unregisterTextStreamHandler(topic: String) {
        textStreamHandlers.remove(topic)
    }

    /** Leaves the room; the other members see this participant go. */
    fun release() {
        MediaServer.leave(this, null)
        audioSwitchHandler?.stop()
    }

    internal fun emit(event: RoomEvent) {
        events.mutableEvents.tryEmit(event)
    }

    internal fun receiveText(info: TextStreamInfo, text: String, sender: Participant.Identity) {
        textStreamHandlers[info.topic]?.invoke(TextStreamReceiver(info, text), sender)
    }

    internal fun addRemote(other: LocalParticipant) {
        val identity = other.identity ?: return
        val remote = RemoteParticipant(identity).apply { state = Participant.State.ACTIVE }
        remoteParticipants = remoteParticipants + (identity to remote)
        emit(RoomEvent.ParticipantConnected(remote))
        other.trackPublications.values.forEach { subscribe(remote, it) }
    }

    internal fun removeRemote(other: LocalParticipant) {
        val remote = remoteParticipants[other.identity] ?: return
        remote.trackPublications.values.forEach { unsubscribe(remote, it) }
        remoteParticipants = remoteParticipants - remote.identity!!
        remote.state = Participant.State.DISCONNECTED
        emit(RoomEvent.ParticipantDisconnected(remote))
    }

    internal fun onPublished(other: LocalParticipant, publication: TrackPublication) {
        remoteParticipants[other.identity]?.let { subscribe(it, publication) }
    }

    internal fun onUnpublished(other: LocalParticipant, publication: TrackPublication) {
        val remote = remoteParticipants[other.identity] ?: return
        remote.trackPublications[publication.sid]?.let { unsubscribe(remote, it) }
    }

    internal fun onMuted(other: LocalParticipant, publication: TrackPublication) {
        val remote = remoteParticipants[other.identity] ?: return
        remote.trackPublications[publication.sid]?.muted = publication.muted
        remote.refresh()
    }

    /** The remote copy of a publication, with a track of the same sid, subscribed at once. */
    private fun subscribe(remote: RemoteParticipant, publication: TrackPublication) {
        val track = if (publication.kind == Track.Kind.VIDEO) VideoTrack(publication.source, publication.sid)
        else Track(publication.kind, publication.source, publication.sid)
        val copy = RemoteTrackPublication(track, publication.muted)
        remote.updatePublications { it[copy.sid] = copy }
        emit(RoomEvent.TrackPublished(copy, remote))
        emit(RoomEvent.TrackSubscribed(track))
    }

    private fun unsubscribe(remote: RemoteParticipant, copy: TrackPublication) {
        remote.updatePublications { it.remove(copy.sid) }
        copy.track?.let { emit(RoomEvent.TrackUnsubscribed(it)) }
        emit(RoomEvent.TrackUnpublished(copy, remote))
    }
}
