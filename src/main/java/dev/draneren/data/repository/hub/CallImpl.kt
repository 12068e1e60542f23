/*
 * Runs one call between two users on top of a room connection: start asks the call service to
 * create a call, join derives the room from a known call id, and both fetch a token that
 * events.connectDraneRen uses to open the RoomSession. The call id, room id and cached remote
 * participant id are shared state set by start or join and read by every later method. The session
 * is looked up again by roomId on each use, so start or join must come first; until then callId is
 * null and end and the moderation methods return without doing anything.
 */
package dev.draneren.data.repository.hub

import dev.draneren.android.ConnectOptions
import dev.draneren.android.RoomOptions
import dev.draneren.android.DraneRenOverrides
import dev.draneren.android.renderer.SurfaceViewRenderer
import dev.draneren.android.renderer.TextureViewRenderer
import dev.draneren.core.RoomSession
import dev.draneren.core.call.Call
import dev.draneren.core.call.CallAction
import dev.draneren.data.repository.network.Auth
import dev.draneren.data.repository.network.CallService
import dev.draneren.domain.models.VideoCodecOptions
import dev.draneren.domain.models.VideoRenderState
import dev.draneren.domain.models.request.CallActionRequest
import dev.draneren.domain.models.request.CallEndRequest
import dev.draneren.domain.models.request.CallIdForRequest
import dev.draneren.domain.models.request.CallJoinRequest
import dev.draneren.domain.models.request.StartCallRequest
import dev.draneren.utils.Constants.consoleLog
import dev.draneren.utils.DraneRenConfig
import dev.draneren.utils.videoRenderStateFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest

class CallImpl (
    val config : DraneRenConfig,
    private val auth: Auth,
    private val events: CallAction) : Call {

    private val _callService = CallService()
    /**
     * Set by prepareCall or join and never cleared, so end does not reset it.
     */
    private var callId: String? = null
    private var roomId: String = ""
    /**
     * Filled lazily by ensureParticipantId and kept once set; start and join do not reset it.
     */
    var remoteParticipantId: String? = null

    /**
     * The session is read once, when this is called, so calling it before connecting yields an
     * empty flow that never later picks up the local participant.
     */
    fun localParticipant(): Flow<VideoRenderState> {
        val local = events.session(roomId)?.local
        if (local != null) {
            return local.participant.videoRenderStateFlow()
        }
        return emptyFlow()
    }

    /**
     * Tracks only the first entry of the remote participant map; distinctUntilChanged
     * re-subscribes only when that entry changes, and transformLatest cancels the previous
     * participant's render flow before following the new one, while a null entry emits nothing.
     */
    suspend fun remoteParticipant(): Flow<VideoRenderState> {
        val remote = events.session(roomId)?.remote ?: return emptyFlow()
        return remote.participants
            .map { map -> map.values.firstOrNull() }
            .distinctUntilChanged()
            .transformLatest { participant ->
                val participantFlow = participant?.videoRenderStateFlow() ?: emptyFlow()
                emitAll(participantFlow)
            }
    }

    /**
     * Authenticates, creates the call, stores call_id and room, then fetches a host token;
     * onSuccess runs with the call id and room id before any connection is made.
     */
    private suspend fun prepareCall(
        callerId: String,
        calleeId: String,
        onSuccess: ((callId: String, channelId: String) -> Unit)?
    ): String {
        auth.ensureAuth(config.username, config.password)
        val result = _callService.callStart(
            StartCallRequest(callerId, calleeId)
        )

        val exception = result.exceptionOrNull()
        if (exception != null) {
            // This log always prints, unlike the others, which depend on config.debug.
            consoleLog(true, TAG, "callStart failed")
            events.onError(exception.message ?: "Unknown error")
            throw exception
        }
        val response = result.getOrThrow()
        this.callId = response.call_id
        this.roomId = response.room

        // roomId has already been replaced at this point, even when the call id is missing and
        // this throws.
        val callId = this.callId ?: run {
            events.onError("Call Id is required")
            throw IllegalArgumentException("Call Id is required")
        }
        // A failed token request is thrown by getOrThrow without going through events.onError; a
        // null token throws a plain Exception.
        val token = _callService.hostToken(CallIdForRequest(callId)).getOrThrow().token
            ?: throw Exception("Token not available")
        onSuccess?.invoke(callId, roomId)
        // the token is used to connect to video hub
        return token
    }

    override suspend fun start(
        callerId: String,
        calleeId: String,
        connectOptions: ConnectOptions,
        roomOptions: RoomOptions,
        draneRenOverrides: DraneRenOverrides,
        videoCodecOptions: VideoCodecOptions,
        onSuccess: ((callId: String, channelId: String) -> Unit)?
    ): RoomSession {
        // The boolean passed to connectDraneRen is true here and false in both join overloads.
        val token = prepareCall(callerId, calleeId, onSuccess)
        // connect to video hub
        return events.connectDraneRen(
            roomId,
            true,
            token,
            connectOptions,
            roomOptions,
            draneRenOverrides,
            videoCodecOptions
        )
    }

    /**
     * Only the mic and camera flags are set; every other connection setting keeps its
     * ConnectOptions default.
     */
    override suspend fun start(
        callerId: String,
        calleeId: String,
        audio: Boolean,
        video: Boolean,
        onSuccess: ((callId: String, channelId: String) -> Unit)?
    ): RoomSession {
        val token = prepareCall(callerId, calleeId, onSuccess)
        // connect to video hub
        return events.connectDraneRen(
            roomId,
            true,
            token,
            ConnectOptions(micEnabled = audio, cameraEnabled = video)
        )
    }

    override suspend fun join(callId: String, audio: Boolean, video: Boolean): RoomSession {
        // callId is stored before the token request, so if that request fails, end and the
        // moderation methods still act on this id.
        this.callId = callId
        // The room id is built locally from the app id and call id, not read from a service
        // response as in prepareCall.
        val roomId = roomBuild(callId)
        this.roomId = roomId
        val token = _callService.callGuestToken(CallJoinRequest(callId, config.app_id)).getOrThrow().token
            ?: throw Exception("Token not available")
        // connect to video hub
        return events.connectDraneRen(
            roomId,
            false,
            token,
            ConnectOptions(micEnabled = audio, cameraEnabled = video)
        )
    }

    override suspend fun join(
        callId: String,
        connectOptions: ConnectOptions,
        roomOptions: RoomOptions,
        draneRenOverrides: DraneRenOverrides,
        videoCodecOptions: VideoCodecOptions
    ): RoomSession {
        // Same flow as the other join, with the caller's full connection, room, override and codec
        // settings passed through.
        this.callId = callId
        val roomId = roomBuild(callId)
        this.roomId = roomId
        val token = _callService.callGuestToken(CallJoinRequest(callId, config.app_id)).getOrThrow().token
            ?: throw Exception("Token not available")
        // connect to video hub
        return events.connectDraneRen(
            roomId,
            false,
            token,
            connectOptions,
            roomOptions,
            draneRenOverrides,
            videoCodecOptions
        )
    }

    /**
     * Does nothing when no session exists yet for roomId.
     */
    override fun initVideoRenderer(viewRenderer: SurfaceViewRenderer) {
        events.session(roomId)?.initVideoRenderer(viewRenderer)
    }

    override fun initVideoRenderer(viewRenderer: TextureViewRenderer) {
        events.session(roomId)?.initVideoRenderer(viewRenderer)
    }

    /**
     * A failed end request is reported through events.onError and logged; callId and roomId stay
     * set either way.
     */
    override suspend fun end() {
        val id = callId ?: return
        val result = _callService.callEnd(CallEndRequest(id))
        val exception = result.exceptionOrNull()
        if (exception != null) {
            consoleLog(config.debug, TAG, "callEnd failed")
            events.onError(exception.message ?: "Unknown error")
            return
        }

    }

    /**
     * Sends the mute flag for the remote participant to the call service, then, whether or not
     * that request failed, also mutes the participant through the session's RTM moderation
     * channel.
     */
    override suspend fun mute(mute: Boolean) {
        val cid = callId ?: return
        ensureParticipantId()
        // Returns quietly when no remote participant has joined, so no request is sent.
        val pid = remoteParticipantId ?: return
        val request = CallActionRequest(identity = pid, mute = mute)
        val result = _callService.mute(cid, request)
        val exception = result.exceptionOrNull()
        if (exception == null) {
            consoleLog(config.debug, TAG, "mute success")
        }else {
            consoleLog(config.debug, TAG, "mute failed")
            events.onError(exception.message ?: "Unknown error")
        }
        consoleLog(config.debug, TAG, "mute on RTM")
        events.session(roomId)?.rtm?.moderation?.muteUser(roomId = roomId, targetUserId = remoteParticipantId!!)
    }

    /**
     * Same pattern as mute: the service kick, then an RTM kickUser, which runs even if the service
     * call failed.
     */
    override suspend fun kick() {
        val cid = callId ?: return
        ensureParticipantId()
        val pid = remoteParticipantId ?: return
        val request = CallActionRequest(identity = pid)
        val result = _callService.kick(cid, request)
        val exception = result.exceptionOrNull()
        if (exception == null) {
            consoleLog(config.debug, TAG, "kick success")
        }else {
            consoleLog(config.debug, TAG, "kick failed")
            events.onError(exception.message ?: "Unknown error")
        }
        consoleLog(config.debug, TAG, "kicked on RTM")
        events.session(roomId)?.rtm?.moderation?.kickUser(roomId = roomId, targetUserId = remoteParticipantId!!)

    }

    /**
     * Only the service request carries the disable flag; the log lines are the only other effect.
     */
    override suspend fun videoOff(disable: Boolean) {
        val cid = callId ?: return
        ensureParticipantId()
        val pid = remoteParticipantId ?: return
        val request = CallActionRequest(identity = pid, disable = disable)
        val result = _callService.videoOff(cid, request)
        val exception = result.exceptionOrNull()
        if (exception == null) {
            consoleLog(config.debug, TAG, "video off success - $disable")
        }else {
            consoleLog(config.debug, TAG, "video off failed - $disable")
            events.onError(exception.message ?: "Unknown error")
        }
        consoleLog(config.debug, TAG, "videoOff off RTM")
    }

    /**
     * After the service request, stops screen sharing over RTM, using the remote participant id as
     * the stream id.
     */
    override suspend fun screenOff() {
        val cid = callId ?: return
        ensureParticipantId()
        val pid = remoteParticipantId ?: return
        val request = CallActionRequest(identity = pid)
        val result = _callService.screenOff(cid, request)
        val exception = result.exceptionOrNull()
        if (exception == null) {
            consoleLog(config.debug, TAG, "screen off success ")
        }else {
            consoleLog(config.debug, TAG, "screen off failed ")
            events.onError(exception.message ?: "Unknown error")
        }
        consoleLog(config.debug, TAG, "screenOff off RTM")
        events.session(roomId)?.rtm?.screenShare?.stop(roomId = roomId, streamId = remoteParticipantId!!)
    }

    /**
     * Takes the first participant in the current snapshot of the remote map, so the result depends
     * on map order; if no session or participant exists, the id stays null and the next call tries
     * again.
     */
    fun ensureParticipantId() {
        if (remoteParticipantId == null) {
            val session = events.session(roomId)
            if (session != null) {
                val participant = session.remote.participants.value.values.firstOrNull()
                remoteParticipantId = participant?.identity?.value
                consoleLog(config.debug, TAG, "remote identity: $remoteParticipantId")
            }
        }
    }
    /**
     * For example, app_id "a1" and callId "42" give "a1:draneren_call_42".
     */
    private fun roomBuild(callID: String): String {
        return config.app_id + ":draneren_call_$callID"
    }
    companion object {
        const val TAG = "callImpl"
    }
}
