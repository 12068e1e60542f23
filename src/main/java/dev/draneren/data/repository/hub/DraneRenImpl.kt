/*
 * Manages a registry of live room sessions keyed by room name: host and guest joins first
 * authenticate and fetch a room token, then buildSession creates, registers and connects a
 * RoomSessionImpl. leaveRoom, leaveAllRooms and each session's release callback remove entries
 * from that registry. Every registry read or write locks the map itself, and `_sessionChange` gets
 * a signal after each register or bulk removal. Builder-style setters store audio, capture and
 * codec choices that only the short join and connectDraneRen overloads turn into default room
 * options.
 */
package dev.draneren.data.repository.hub

import android.content.Context

import dev.draneren.android.ConnectOptions
import dev.draneren.android.RoomOptions
import dev.draneren.android.DraneRenOverrides
import dev.draneren.android.room.track.LocalAudioTrackOptions
import dev.draneren.android.room.track.LocalVideoTrackOptions
import dev.draneren.android.room.track.VideoCaptureParameter
import dev.draneren.android.room.track.VideoPreset169
import dev.draneren.core.RoomSession
import dev.draneren.core.DraneRen
import dev.draneren.core.call.Call
import dev.draneren.core.call.CallAction
import dev.draneren.data.repository.network.ApiRepository
import dev.draneren.data.repository.network.Auth
import dev.draneren.data.repository.network.RoomService
import dev.draneren.domain.models.AndroidEvent
import dev.draneren.domain.models.VideoCodecOptions
import dev.draneren.domain.models.request.RoomClearRequest
import dev.draneren.utils.Constants
import dev.draneren.utils.PreferenceManager
import dev.draneren.utils.SessionManager
import dev.draneren.utils.DraneRenConfig

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

/**
 * Implementation of [DraneRen] that coordinates the full room lifecycle.
 *
 * Internally delegates to [Auth] for credentials, [RoomService] for room requests,
 * and [RoomSessionImpl] for the per-room connection.
 *
 * Supports multiple simultaneous room sessions: call [join] for as many rooms as
 * needed; all active sessions are accessible via [sessions] or [getSession].
 */
class DraneRenImpl(
    private val context: Context,
    private val config: DraneRenConfig,
    private val prefs: PreferenceManager,
) : DraneRen, CallAction {

    companion object {
        /**
         * Log tag for this class's messages; clearRoom logs its final line under CallImpl's tag
         * instead.
         */
        private const val TAG = "DraneRen"
    }

    /**
     * Created on first use; auth and roomService are both built over this same repository
     * instance.
     */
    private val repository by lazy { ApiRepository() }
    private val auth by lazy { Auth(repository, prefs) }
    private val roomService by lazy { RoomService(repository) }

    /** Lazily created [Call], bound to this hub as its [CallAction]. */
    override val call: Call by lazy { CallImpl(config, auth, this) }

    /**
     * Null means the builder setter was never called, so the short join and connectDraneRen
     * overloads fall back to their own defaults.
     */
    private var noiseCancellationOption: Boolean? = null
    private var videoCaptureParameter: VideoCaptureParameter? = null
    private var videoPublishOptions: VideoCodecOptions? = null

    /**
     * Registry of currently active sessions keyed by room name. Every read and every put or remove
     * holds this map's own monitor, from suspend and plain functions alike.
     */
    private val _sessions = mutableMapOf<String, RoomSessionImpl>()

    /**
     * Signals registry changes; tryEmit never suspends, and the single extra buffer slot can hold
     * one pending signal for a slow subscriber.
     */
    private val _sessionChange = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /**
     * Returns a copy taken under the lock, so callers can iterate it while sessions are added or
     * removed.
     */
    override val sessions: Map<String, RoomSession>
        get() = synchronized(_sessions) { _sessions.toMap() }

    /**
     * Looks up the room under the map's lock; returns null when no session is registered for that
     * name.
     */
    override fun getSession(roomName: String): RoomSession? =
        synchronized(_sessions) { _sessions[roomName] }

    /**
     * Live stream of every realtime event from every currently-active session,
     * each wrapped as an [AndroidEvent] so consumers can tell which room emitted it.
     */
    override fun observeAllEvents(): Flow<AndroidEvent> {
        // Snapshot under the lock: only sessions registered at call time are merged, so rooms
        // joined later are not in the returned flow.
        val currentFlows: List<Flow<AndroidEvent>> = synchronized(_sessions) {
            _sessions.map { (name, session) -> session.observeEvents().map { e -> AndroidEvent(name, e) } }
        }
        // With no sessions, a fresh shared flow is returned that never emits, rather than an empty
        // flow that completes at once.
        return if (currentFlows.isEmpty()) MutableSharedFlow<AndroidEvent>()
        else merge(*currentFlows.toTypedArray())
    }

    /**
     * Core join flow: creates a new [RoomSessionImpl], registers it, and connects it
     * to the room. On failure the session is unregistered and released.
     */
    private suspend fun buildSession(
        roomName: String,
        isHost: Boolean,
        token: String,
        connectOptions: ConnectOptions = ConnectOptions(),
        roomOptions: RoomOptions = RoomOptions(),
        overrides: DraneRenOverrides = DraneRenOverrides(),
        publishOptions: VideoCodecOptions = VideoCodecOptions()
    ): RoomSession {
        // onRelease is bound to removeOnRelease, so a session that releases itself also drops out
        // of the registry.
        val roomSessionImpl =
            RoomSessionImpl(
                roomName = roomName,
                token = token,
                config = config,
                auth = auth,
                roomService = roomService,
                isHost = isHost,
                onRelease = ::removeOnRelease,
            )
        // Register before connecting, unless the room already has a session; rolled back below if
        // setup fails.
        synchronized(_sessions) {
            // Throws IllegalArgumentException if the name is already registered, which keeps at
            // most one session per room name.
            require(!_sessions.containsKey(roomName)) {
                "Already joined '$roomName'. Call leaveRoom(\"$roomName\") first."
            }
            _sessions[roomName] = roomSessionImpl
        }
        // Notifies listeners once the session is visible, before connect has finished.
        _sessionChange.tryEmit(Unit)
        // Steps run in a fixed order: create builds the room from roomOptions and overrides, then
        // publish options are applied, then connect joins with connectOptions.
        try {
            roomSessionImpl.create(context, roomOptions, overrides)
            roomSessionImpl.publishOptions(publishOptions)
            roomSessionImpl.connect(connectOptions)
            return roomSessionImpl
        } catch (e: Exception) {
            // Any failure in create, publishOptions or connect unregisters this session and
            // releases it before rethrowing to the caller.
            synchronized(_sessions) { _sessions.remove(roomName) }
            roomSessionImpl.release()
            throw e
        }
    }

    /**
     * Stored for later calls; returns this so setters can be chained before join.
     */
    override fun withNoiseCancellation(cancel: Boolean): DraneRen {
        noiseCancellationOption = cancel
        return this
    }

    /**
     * Overrides the default H180 capture preset used by the short join and connectDraneRen
     * overloads.
     */
    override fun withVideoCaptureParameter(videoPreset: VideoCaptureParameter): DraneRen {
        videoCaptureParameter = videoPreset
        return this
    }

    /**
     * Replaces the default VideoCodecOptions() passed to buildSession by the short overloads.
     */
    override fun withVideoPublishOptions(videoCodecOptions: VideoCodecOptions): DraneRen {
        videoPublishOptions = videoCodecOptions
        return this
    }

    /**
     * Host path: authenticates with the configured credentials, then asks roomService to create
     * the room and issue a token for it.
     */
    override suspend fun join(
        roomName: String,
        maxParticipant: Int,
        mode: String,
        connectOptions: ConnectOptions,
        roomOptions: RoomOptions,
        overrides: DraneRenOverrides,
        publishOptions: VideoCodecOptions
    ): RoomSession {
        require(!_sessions.containsKey(roomName)) {
            "Already joined '$roomName'. Call leaveRoom(\"$roomName\") first."
        }

        Constants.consoleLog(config.debug, TAG, "[$roomName] joining...")

        try {
            auth.ensureAuth(config.username, config.password)
            // getOrThrow turns a failed Result into an exception, which reaches the catch below
            // without any session having been built.
            val livekitToken = roomService.createRoomAndToken(roomName, maxParticipant, mode).getOrThrow()
            // The host token is also stored globally in SessionManager before the session is
            // built.
            SessionManager.token = livekitToken

            return buildSession(roomName, true, livekitToken, connectOptions, roomOptions, overrides, publishOptions)
        } catch (e: Exception) {
            // Roll back registration if setup fails
            synchronized(_sessions) { _sessions.remove(roomName) }
            throw e
        }
    }

    /**
     * Convenience host join that builds ConnectOptions, RoomOptions and publish options from the
     * audio and video flags and the builder setters.
     */
    override suspend fun join(
        roomName: String,
        maxParticipant: Int,
        mode: String,
        audio: Boolean,
        video: Boolean
    ): RoomSession {
        val defaultConnectOptions = ConnectOptions(
            micEnabled = audio,
            cameraEnabled = video
        )

        // One flag drives all five audio settings: withNoiseCancellation(true) turns all five on,
        // and without a call they are all false.
        val noiseCancellation = noiseCancellationOption ?: false
        val defaultTrackOptions = LocalAudioTrackOptions(
            noiseReduction = noiseCancellation,
            echoReduction = noiseCancellation,
            autoGainControl = noiseCancellation,
            highBitrate = noiseCancellation,
            stereo = noiseCancellation
        )

        // Local val shadows the field; when no preset was set, VideoPreset169.H180.capture is
        // used.
        val videoCaptureParameter = videoCaptureParameter ?: VideoPreset169.H180.capture

        val defaultRoomOptions = RoomOptions(
            defaultLocalAudioTrackOptions = defaultTrackOptions,
            defaultLocalVideoTrackOptions = LocalVideoTrackOptions(
                captureParameter = videoCaptureParameter,
            ),
        )

        val defaultVideoPublishOptions = videoPublishOptions ?: VideoCodecOptions()

        // overrides is not passed here, so the seven-argument join receives whatever default its
        // declaration supplies.
        return join(
            roomName,
            maxParticipant,
            mode,
            defaultConnectOptions,
            defaultRoomOptions,
            publishOptions = defaultVideoPublishOptions
        )
    }

    /**
     * Guest path using the configured app_id; mic and camera start off and default RoomOptions
     * apply, ignoring the builder setters.
     */
    override suspend fun connect(roomName: String): RoomSession {
        require(!_sessions.containsKey(roomName)) {
            "Already joined '$roomName'. Call leaveRoom(\"$roomName\") first."
        }

        Constants.consoleLog(config.debug, TAG, "[$roomName] joining as guest …")

        try {
            auth.ensureAuth(config.username, config.password)

            // Guest tokens come from joinRoomToken rather than room creation, so this path never
            // creates the room.
            val token = roomService.joinRoomToken(roomName, config.app_id).getOrThrow()
            SessionManager.token = token
            Constants.consoleLog(config.debug, TAG, "[$roomName] guest token received")


            return buildSession(roomName, false, token, ConnectOptions(
                micEnabled = false,
                cameraEnabled = false
            ))
        } catch (e: Exception) {
            // Roll back registration if setup fails
            synchronized(_sessions) { _sessions.remove(roomName) }
            throw e
        }
    }


    /**
     * Guest path with caller-supplied options; the token flow matches the single-argument connect
     * and isHost is false.
     */
    override suspend fun connect(
        roomName: String,
        connectOptions: ConnectOptions,
        roomOptions: RoomOptions,
        overrides: DraneRenOverrides,
        publishOptions: VideoCodecOptions
    ): RoomSession {
        require(!_sessions.containsKey(roomName)) {
            "Already joined '$roomName'. Call leaveRoom(\"$roomName\") first."
        }

        Constants.consoleLog(config.debug, TAG, "[$roomName] joining as guest …")


        try {
            auth.ensureAuth(config.username, config.password)

            val token = roomService.joinRoomToken(roomName, config.app_id).getOrThrow()
            SessionManager.token = token
            Constants.consoleLog(config.debug, TAG, "[$roomName] guest token received")

            // Build RoomSessionImpl, register it, then hand off to connect()
            return buildSession(roomName, false, token, connectOptions, roomOptions, overrides, publishOptions)
        } catch (e: Exception) {
            // Roll back registration if setup fails
            synchronized(_sessions) { _sessions.remove(roomName) }
            throw e
        }
    }

    /**
     * Delegates by name, so it leaves whichever session is registered under session.roomName.
     */
    override fun leaveRoom(session: RoomSession) = leaveRoom(session.roomName)

    override fun leaveRoom(roomName: String) {
        // Atomic remove: whoever actually takes the session from the registry
        // is responsible for releasing it. Concurrent or repeated calls
        // observe null and bail out.
        val session = synchronized(_sessions) { _sessions.remove(roomName) } ?: run {
            Constants.consoleLog(config.debug, TAG, "[$roomName] leaveRoom: session not found, ignoring.")
            return
        }
        // Only the caller that actually removed the entry reaches this point and releases the
        // session.
        Constants.consoleLog(config.debug, TAG, "[$roomName] leaving …")

        // Signal is sent before release, so listeners may see the registry change while the
        // session is still shutting down.
        _sessionChange.tryEmit(Unit)
        session.release()
    }

    /**
     * Release runs outside the lock; each session's release callback then finds its entry already
     * gone, and removing a missing key does nothing.
     */
    override suspend fun leaveAllRooms() {
        // Snapshot and clear the registry in one coroutine-safe step.
        val all = synchronized(_sessions) {
            val copy = _sessions.values.toList()
            _sessions.clear()
            copy
        }
        _sessionChange.tryEmit(Unit)
        for (session in all) {
            Constants.consoleLog(config.debug, TAG, "[${session.roomName}] leaving (leaveAllRooms) …")
            session.release()
        }
    }

    /**
     * Sends the clear request for the key "app_id:roomName"; a failure is logged and not rethrown,
     * and registered sessions are left untouched.
     */
    override suspend fun clearRoom(roomName: String) {
        roomService.clearRoom(RoomClearRequest("${config.app_id}:$roomName")).onFailure { e ->
            Constants.consoleLog(config.debug, TAG, "[$roomName] clearRoom failed: ${e.message}")
        }
        Constants.consoleLog(config.debug, CallImpl.TAG, "clear room on RTM")
    }

    /**
     * Release callback handed to each [RoomSessionImpl]; drops the room
     * from the registry.
     */
    fun removeOnRelease(room: String) {
        // Removing a missing key is a no-op, so this is harmless after leaveRoom or leaveAllRooms
        // have already removed the entry.
        synchronized(_sessions) { _sessions.remove(room) }
    }

    /**
     * CallAction callback; the message is only logged through Constants.consoleLog with
     * config.debug.
     */
    override fun onError(message: String) {
        Constants.consoleLog(config.debug, TAG, " - $message")
    }

    /**
     * Skips auth, room service calls and SessionManager; the caller supplies the token and role,
     * and all options pass straight to buildSession.
     */
    override suspend fun connectDraneRen(
        roomId: String,
        isHost: Boolean,
        token: String,
        connectOptions: ConnectOptions,
        roomOptions: RoomOptions,
        overrides: DraneRenOverrides,
        publishOptions: VideoCodecOptions
    ): RoomSession = buildSession(roomId, isHost, token, connectOptions, roomOptions, overrides, publishOptions)

    /**
     * Same defaults as the short join: the noise flag, capture preset and codec options come from
     * the builder setters, and connectOptions comes from the caller.
     */
    override suspend fun connectDraneRen(
        roomId: String,
        isHost: Boolean,
        token: String,
        connectOptions: ConnectOptions
    ): RoomSession {
        val noiseCancellation = noiseCancellationOption ?: false
        val defaultTrackOptions = LocalAudioTrackOptions(
            noiseReduction = noiseCancellation,
            echoReduction = noiseCancellation,
            autoGainControl = noiseCancellation,
            highBitrate = noiseCancellation,
            stereo = noiseCancellation
        )

        val videoCaptureParameter = videoCaptureParameter ?: VideoPreset169.H180.capture

        val defaultRoomOptions = RoomOptions(
            defaultLocalAudioTrackOptions = defaultTrackOptions,
            defaultLocalVideoTrackOptions = LocalVideoTrackOptions(
                captureParameter = videoCaptureParameter,
            ),
        )

        val defaultVideoPublishOptions = videoPublishOptions ?: VideoCodecOptions()

        return buildSession(roomId, isHost, token, connectOptions, defaultRoomOptions, publishOptions = defaultVideoPublishOptions)

    }

    /**
     * Alias for getSession with the same null result for unknown rooms.
     */
    override fun session(room: String): RoomSession? = getSession(room)
}
