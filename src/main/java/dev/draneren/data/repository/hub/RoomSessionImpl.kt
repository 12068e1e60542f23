/*
 * Wraps one media room as a named session. create() builds the Room and starts a collector that
 * turns room events into session state and session events; connect() then joins with the session
 * token, and the local, remote, messaging and active-speaker views are built lazily from that same
 * room. A map from video tracks to their attached sinks lets renderers be detached when tracks
 * end, taken off during pause() and put back during resume(). A separate real-time messaging
 * connection is opened on demand behind a mutex. release() tears down renderers, the room, that
 * connection and the collector, then passes the room name to onRelease.
 */
package dev.draneren.data.repository.hub

import android.content.Context
import dev.draneren.android.ConnectOptions
import dev.draneren.android.RoomOptions
import dev.draneren.android.DraneRenObject
import dev.draneren.android.DraneRenOverrides
import dev.draneren.android.events.RoomEvent
import dev.draneren.android.renderer.SurfaceViewRenderer
import dev.draneren.android.renderer.TextureViewRenderer
import dev.draneren.android.room.Room
import dev.draneren.android.room.participant.Participant
import dev.draneren.android.room.track.LocalVideoTrack
import dev.draneren.android.room.track.RemoteTrackPublication
import dev.draneren.android.room.track.Track
import dev.draneren.android.room.track.VideoCaptureParameter
import dev.draneren.android.room.track.VideoTrack
import dev.draneren.android.util.flow
import dev.draneren.core.RoomSession
import dev.draneren.core.RoomSessionState
import dev.draneren.core.DraneRenEvent
import dev.draneren.core.local.Local
import dev.draneren.core.messaging.Messaging
import dev.draneren.core.remote.Remote
import dev.draneren.core.rtm.RTM
import dev.draneren.data.repository.hub.local.LocalParticipantImpl
import dev.draneren.data.repository.hub.remote.RemoteParticipantImpl
import dev.draneren.data.repository.hub.rtm.RTMImpl
import dev.draneren.data.repository.network.AttachmentImpl
import dev.draneren.data.repository.network.Auth
import dev.draneren.data.repository.network.RoomService
import dev.draneren.domain.models.VideoCodecOptions
import dev.draneren.utils.Constants.WS_URL
import dev.draneren.utils.Constants.consoleLog
import dev.draneren.utils.SessionManager
import dev.draneren.utils.DraneRenConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import livekit.org.webrtc.VideoSink

/**
 * Per-room facade backed by a [Room].
 */
class RoomSessionImpl(
    override val roomName: String,
    val token: String,
    val isHost: Boolean,
    internal val config: DraneRenConfig,
    private val auth: Auth,
    private val roomService: RoomService,
    private val onRelease: ((String) -> Unit)? = null
) : RoomSession {

    /**
     * Event collection and the camera and microphone toggles of pause/resume run here on the main
     * dispatcher. The SupervisorJob keeps one failed child from cancelling the others, and
     * release() cancels only the children, not the scope itself.
     */
    private val sessionScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) }

    /**
     * The check runs only on first access, so reading this before create() throws
     * IllegalStateException. A lazy initializer that throws is not cached, so a later access after
     * create() builds the wrapper normally.
     */
    val localParticipantImpl: LocalParticipantImpl by lazy {
        check(::room.isInitialized) { "Room has not been initialized" }
        LocalParticipantImpl(room, config.debug)
    }

    /**
     * Same first-access guard as localParticipantImpl; this wrapper is built with the room service
     * as well as the room.
     */
    val remoteParticipantImpl: RemoteParticipantImpl by lazy {
        check(::room.isInitialized) { "Room has not been initialized" }
        RemoteParticipantImpl(room, roomService)
    }

    /**
     * Starts at CONNECTING and is changed only by the event collector and by release(), which
     * forces DISCONNECTED.
     */
    private val _state = MutableStateFlow(RoomSessionState.CONNECTING)
    override val sessionState: RoomSessionState get() = _state.value
    override fun observeState(): StateFlow<RoomSessionState> = _state.asStateFlow()

    /**
     * With no replay, subscribers see only events emitted after they start collecting, and with no
     * subscriber an event is simply dropped. The 64-slot buffer lets the collector's emit() return
     * without waiting on a slow subscriber until that buffer fills; after that, emit suspends and
     * room events back up behind it.
     */
    private val _events =
        MutableSharedFlow<DraneRenEvent>(replay = 0, extraBufferCapacity = 64)
    override fun observeEvents(): Flow<DraneRenEvent> = _events.asSharedFlow()

    override val local: Local by lazy { localParticipantImpl }

    override val remote: Remote by lazy { remoteParticipantImpl }

    /**
     * Reads room on first access, so touching it before create() fails on the uninitialized
     * lateinit.
     */
    override val activeSpeakers: Flow<List<Participant>> by lazy {
        room::activeSpeakers.flow
    }


    override val attachment: AttachmentImpl by lazy { AttachmentImpl(roomName) }
    /**
     * Also reads room directly on first access, so it likewise needs create() to have run.
     */
    override val messaging: Messaging by lazy { MessagingImpl(room, config) }
    /**
     * Serialises creation of the RTM connection in rtm(). rtmInstance is volatile so that rtm()'s
     * lock-free fast path sees a value stored by another thread.
     */
    private val rtmMutex = Mutex()
    @Volatile
    private var rtmInstance: RTM? = null
    /**
     * Set only by release() and read under synchronized(this) in rtm(). An RTM connection that
     * finishes after release is therefore disconnected instead of stored.
     */
    private var released: Boolean = false
    /**
     * isPaused makes pause() and resume() one-shot toggles. The two restart flags record what
     * pause() turned off, so resume() turns back on only those.
     */
    private var isPaused: Boolean = false
    private var restartCameraOnResume: Boolean = false
    private var restartMicOnResume: Boolean = false

    /**
     * A track's entry is dropped once its last sink is removed, so no empty sets stay behind. The
     * map keeps its entries through pause(), which is how resume() knows which sinks to reattach.
     */
    private val attachedSinks = mutableMapOf<VideoTrack, MutableSet<VideoSink>>()




    /**
     * Assigned only in create(). Most members check isInitialized first, but changeVideoQuality
     * and lazy members such as activeSpeakers and messaging read it directly.
     */
    private lateinit var room: Room


    /**
     * Reading localParticipantImpl creates it, so this throws if create() has not run yet.
     */
    fun publishOptions(publishOptions: VideoCodecOptions) {
        localParticipantImpl.videoPublishOptions = publishOptions
    }

    /**
     * Assigns room and immediately starts the event collector, so events raised during a later
     * connect() are already observed.
     */
    fun create(appContext: Context, options: RoomOptions = RoomOptions(), overrides: DraneRenOverrides = DraneRenOverrides()): Room {
        room = DraneRenObject.create(appContext, options, overrides)
        consoleLog(config.debug, "name: ${room.name}")
        startListening()
        return room
    }

    /**
     * Uses the configured websocket URL when one is set, otherwise the WS_URL constant. Throws
     * IllegalArgumentException if create() has not run.
     */
    suspend fun connect(connectOptions: ConnectOptions = ConnectOptions()) {
        checkRoomInitialized()
        return room.connect(
            config.ws_url ?: WS_URL,
            token,
            connectOptions
        )
    }

    override fun setRoomOptions(options: RoomOptions) {
        checkRoomInitialized()
        room.setRoomOptions(options)
    }

    override fun initVideoRenderer(viewRenderer: SurfaceViewRenderer) {
        checkRoomInitialized()
        room.initVideoRenderer(viewRenderer)
    }

    override fun initVideoRenderer(viewRenderer: TextureViewRenderer) {
        checkRoomInitialized()
        room.initVideoRenderer(viewRenderer)
    }

    override fun setMirror(renderer: SurfaceViewRenderer, mirror: Boolean) {
        renderer.setMirror(mirror)
    }

    override fun setMirror(renderer: TextureViewRenderer, mirror: Boolean) {
        renderer.setMirror(mirror)
    }

    /**
     * A null track is ignored. The sink is recorded after being attached so pause, resume and
     * release can detach it. Adding the same sink twice leaves one set entry.
     */
    override fun addRenderer(videoTrack: VideoTrack?, sink: VideoSink) {
        videoTrack ?: return
        videoTrack.addRenderer(sink)
        attachedSinks.getOrPut(videoTrack) { mutableSetOf() }.add(sink)
    }

    /**
     * Once the track's set is empty, its map entry is removed.
     */
    override fun removeRenderer(videoTrack: VideoTrack?, sink: VideoSink) {
        videoTrack ?: return
        videoTrack.removeRenderer(sink)
        attachedSinks[videoTrack]?.let { sinks ->
            sinks.remove(sink)
            if (sinks.isEmpty()) attachedSinks.remove(videoTrack)
        }
    }
    /**
     * Called when a track is unsubscribed or unpublished; a null or non-video track is ignored.
     * Every recorded sink is removed from the track and the entry is dropped, so ended tracks are
     * not kept in the map.
     */
    internal fun detachTrack(track: Track?) {
        val videoTrack = track as? VideoTrack ?: return
        attachedSinks.remove(videoTrack)?.forEach { videoTrack.removeRenderer(it) }
    }

    /**
     * Only the camera source is examined. If there is no camera publication, or its track is not a
     * LocalVideoTrack, nothing happens. Otherwise the track restarts with its current options,
     * changing only the capture parameters.
     */
    override fun changeVideoQuality(params: VideoCaptureParameter) {
        val localParticipant = room.localParticipant
        listOf(Track.Source.CAMERA).forEach { source ->
            val track = localParticipant.getTrackPublication(source)?.track as? LocalVideoTrack ?: return@forEach
            track.restartTrack(options = track.options.copy(captureParameter = params))
        }
    }


    /**
     * Runs in sessionScope until release() cancels the scope's children. Each connection event
     * sets _state before emitting the matching session event, so a subscriber reacting to the
     * event already sees the new state. Room events not matched by the when are ignored.
     */
    internal fun startListening() {
        sessionScope.launch {
            room.events.events
                .collect { event ->
                    when (event) {
                        is RoomEvent.Connected -> {
                            _state.value = RoomSessionState.CONNECTED
                            _events.emit(DraneRenEvent.Connected)
                        }

                        is RoomEvent.Disconnected -> {
                            consoleLog(config.debug, "DISCONNECTED","room:${event.room}","${event.reason}")
                            _state.value = RoomSessionState.DISCONNECTED
                            _events.emit(
                                DraneRenEvent.Disconnected(
                                    event.error,
                                    event.reason
                                )
                            )
                        }

                        is RoomEvent.Reconnecting -> {
                            _state.value = RoomSessionState.RECONNECTING
                            _events.emit(DraneRenEvent.Reconnecting)
                        }

                        is RoomEvent.Reconnected -> {
                            _state.value = RoomSessionState.RECONNECTED
                            _events.emit(DraneRenEvent.Reconnected)
                        }

                        is RoomEvent.ParticipantConnected -> {
                            _events.emit(DraneRenEvent.ParticipantConnected(event.participant))
                        }

                        is RoomEvent.ParticipantDisconnected -> {
                            _events.emit(DraneRenEvent.ParticipantDisconnected(event.participant))
                        }

                        is RoomEvent.TrackSubscribed -> {
                            // Called before the event is emitted, so any per-track handling
                            // finishes before subscribers hear of the track.
                            onTrackSubscribed(event)
                            _events.emit(DraneRenEvent.TrackSubscribed)
                        }

                        is RoomEvent.TrackUnsubscribed -> {
                            // Sinks are detached before subscribers are told the track is gone.
                            detachTrack(event.track)
                            _events.emit(DraneRenEvent.TrackUnsubscribed)
                        }

                        is RoomEvent.TrackPublished -> {
                            consoleLog(config.debug, TAG, "[$roomName] track published: ${event.participant.identity}")
                            _events.emit(DraneRenEvent.TrackPublished(event.participant))
                        }

                        is RoomEvent.TrackUnpublished -> {
                            detachTrack(event.publication.track)
                            _events.emit(DraneRenEvent.TrackUnpublished(event.participant))
                        }

                        is RoomEvent.DataReceived -> {
                            _events.emit(DraneRenEvent.DataReceived)
                        }

                        is RoomEvent.ActiveSpeakersChanged -> {
                            _events.emit(DraneRenEvent.ActiveSpeakersChanged)
                        }

                        is RoomEvent.ConnectionQualityChanged -> {
                            _events.emit(DraneRenEvent.ConnectionQualityChanged)
                        }
                    }
                }
        }
    }

    internal fun onTrackSubscribed(event: RoomEvent.TrackSubscribed) {
        val track = event.track
        (track as? VideoTrack)?.let {
            // No extra handling for subscribed video tracks.
        }

    }

    /**
     * Any error from rtm() is logged and swallowed, including the released-session exception.
     * Callers read rtm, which stays null when no connection was made, to learn the outcome.
     */
    override suspend fun bindRtm(): RoomSession {
        try {
            rtm()
        } catch (e: Throwable) {
            // RTM failures are only logged; the session is returned either way.
            consoleLog(config.debug, TAG, "[$roomName] RTM bind failed: ${e.message}")
        }
        return this
    }

    override val rtm: RTM? get() = rtmInstance

    /**
     * Double-checked: the unlocked read returns a ready instance at once, and the second read
     * inside the lock stops two concurrent callers from both connecting. Reading local.participant
     * creates the local wrapper, so create() must have run.
     */
    private suspend fun rtm(): RTM {
        rtmInstance?.let { return it }
        return rtmMutex.withLock {
            rtmInstance?.let { return@withLock it }
            // A guest reuses the room token. The host first calls ensureAuth with the configured
            // credentials, then takes the bearer token from SessionManager, failing with
            // IllegalArgumentException if none is stored.
            val authToken = if (!isHost) {
                token
            } else {
                auth.ensureAuth(config.username, config.password)
                SessionManager.authToken ?: throw IllegalArgumentException("Bearer token not found")
            }
            val rtm = RTMImpl(
                room = roomName,
                token = authToken,
                isHost = isHost,
                rtcIdentity = local.participant.identity?.value,
                debug = config.debug
            ).connect()
            // The field is set only after connect() returns. A failed connect therefore leaves it
            // null, and the next call retries. A release() meanwhile found nothing to disconnect, so
            // this connection is closed here instead of being kept.
            synchronized(this) {
                if (released) {
                    rtm.disconnect()
                    throw IllegalStateException("[$roomName] session released")
                }
                rtmInstance = rtm
            }
            rtm
        }
    }

    /**
     * Uses the same monitor as the store in rtm(), so a release cannot slip between the released
     * check and the assignment. Once the field is null, further calls do nothing.
     */
    override fun releaseRtm() {
        synchronized(this) {
            rtmInstance?.disconnect()
            rtmInstance = null
        }
    }



    /**
     * Throws IllegalArgumentException with the same message whichever public method called it.
     */
    private fun checkRoomInitialized() {
        if (!::room.isInitialized) throw IllegalArgumentException("create() must be called before connect()")
    }

    /**
     * Detaches every recorded sink, then empties the map so a later resume() has nothing to
     * reattach.
     */
    private fun clearRenderers() {
        attachedSinks.forEach { (track, sinks) ->
            sinks.forEach { track.removeRenderer(it) }
        }
        attachedSinks.clear()
    }

    /**
     * A failure while tearing down renderers or the room is logged, not thrown. The finally block
     * runs either way: it marks the session released, closes RTM, clears the pause flags, stops
     * the collector, forces DISCONNECTED and finally reports the room name to onRelease.
     */
    override fun release() {
        try {
            if (::room.isInitialized) {
                clearRenderers()
                room.release()
            }
        } catch (e: Exception) {
            consoleLog(config.debug, TAG, "[$roomName] release failed: ${e.message}")
        } finally {
            released = true
            releaseRtm()
            isPaused = false
            restartCameraOnResume = false
            restartMicOnResume = false
            sessionScope.coroutineContext.cancelChildren()
            _state.value = RoomSessionState.DISCONNECTED
            onRelease?.invoke(roomName)
        }
    }

    /**
     * Does nothing before create() or when already paused. Camera and mic state is read at once,
     * but turning them off runs in coroutines whose failures are only logged. For example, with
     * the camera on and the mic off, only the camera is turned off and only the camera is turned
     * back on in resume().
     */
    override fun pause() {
        if (!::room.isInitialized) return
        if (isPaused) return
        isPaused = true
        restartCameraOnResume = room.localParticipant.isCameraEnabled
        if (restartCameraOnResume) {
            sessionScope.launch {
                runCatching { room.localParticipant.setCameraEnabled(false) }
                    .onFailure { e ->
                        consoleLog(config.debug, TAG, "[$roomName] camera disable failed: ${e.message}")
                    }
            }
        }
        restartMicOnResume = room.localParticipant.isMicrophoneEnabled
        if (restartMicOnResume) {
            sessionScope.launch {
                runCatching { room.localParticipant.setMicrophoneEnabled(false) }
                    .onFailure { e ->
                        consoleLog(config.debug, TAG, "[$roomName] mic disable failed: ${e.message}")
                    }
            }
        }

        // Pause onscreen renderers first so no more decoded frames are rendered.
        attachedSinks.forEach { (track, sinks) -> sinks.forEach { track.removeRenderer(it) } }

        // Only fully disable (stop receiving) video when adaptive stream is off.
        if (!room.adaptiveStream) {
            // With adaptive stream on, removing the sinks above is the only video change;
            // publications stay enabled.
            setRemoteTracksEnabled(Track.Kind.VIDEO, false)
        }

        // Remote audio is always disabled while paused.
        setRemoteTracksEnabled(Track.Kind.AUDIO, false)
    }

    /**
     * Does nothing before create() or when not paused. It undoes pause() in reverse: sinks first,
     * then local camera and mic, then remote tracks.
     */
    override fun resume() {
        if (!::room.isInitialized) return
        if (!isPaused) return
        isPaused = false

        // Re-attach cached sinks before re-enabling streams.
        attachedSinks.forEach { (track, sinks) -> sinks.forEach { track.addRenderer(it) } }

        // Each flag is cleared before its relaunch, so the resume undoes only the most recent
        // pause.
        if (restartCameraOnResume) {
            restartCameraOnResume = false
            sessionScope.launch {
                runCatching { room.localParticipant.setCameraEnabled(true) }
                    .onFailure { e ->
                        consoleLog(config.debug, TAG, "[$roomName] camera enable failed: ${e.message}")
                    }
            }
        }
        if (restartMicOnResume) {
            restartMicOnResume = false
            sessionScope.launch {
                runCatching { room.localParticipant.setMicrophoneEnabled(true) }
                    .onFailure { e ->
                        consoleLog(config.debug, TAG, "[$roomName] mic enable failed: ${e.message}")
                    }
            }
        }

        // Same condition as in pause(), so video is re-enabled only when pause() disabled it.
        if (!room.adaptiveStream) {
            setRemoteTracksEnabled(Track.Kind.VIDEO, true)
        }
        setRemoteTracksEnabled(Track.Kind.AUDIO, true)
    }

    /**
     * Covers every current remote participant, keeping only RemoteTrackPublication entries of the
     * given kind.
     */
    private fun setRemoteTracksEnabled(kind: Track.Kind, enabled: Boolean) {
        room.remoteParticipants.values.forEach { participant ->
            participant.trackPublications.values
                .filterIsInstance<RemoteTrackPublication>()
                .filter { it.kind == kind }
                .forEach { it.setEnabled(enabled) }
        }
    }


    companion object {
        /**
         * Log tag passed to consoleLog for this session's messages.
         */
        private const val TAG = "RoomSession"
    }
}
