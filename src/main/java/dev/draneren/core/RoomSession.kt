/*
 * Declares the per-room handle that DraneRen's join and connect return, grouping renderer setup,
 * event and state streams, the local, remote, attachment and messaging parts, lifecycle control,
 * and an optional RTM binding. State is offered both as a current value and as a StateFlow.
 */
package dev.draneren.core

import dev.draneren.android.RoomOptions
import dev.draneren.android.renderer.SurfaceViewRenderer
import dev.draneren.android.renderer.TextureViewRenderer
import dev.draneren.android.room.participant.Participant
import dev.draneren.android.room.track.VideoCaptureParameter
import dev.draneren.android.room.track.VideoPreset169
import dev.draneren.android.room.track.VideoTrack
import dev.draneren.core.local.Local
import dev.draneren.core.messaging.Attachment
import dev.draneren.core.messaging.Messaging
import dev.draneren.core.remote.Remote
import dev.draneren.core.rtm.RTM
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import livekit.org.webrtc.VideoSink

interface RoomSession {

    fun setRoomOptions(options: RoomOptions)

    fun initVideoRenderer(viewRenderer: SurfaceViewRenderer)
    fun initVideoRenderer(viewRenderer: TextureViewRenderer)
    /**
     * videoTrack may be null here and in removeRenderer, so the sink can be passed without a
     * track.
     */
    fun addRenderer(videoTrack: VideoTrack?, sink: VideoSink)

    fun removeRenderer(videoTrack: VideoTrack?, sink: VideoSink)

    fun setMirror(renderer: SurfaceViewRenderer,mirror:Boolean)
    fun setMirror(renderer: TextureViewRenderer,mirror:Boolean)

    fun observeEvents(): Flow<DraneRenEvent>

    val roomName: String

    val sessionState: RoomSessionState

    val local: Local
    val remote: Remote
    val attachment: Attachment
    val messaging: Messaging

    /**
     * sessionState gives only the current value, while this StateFlow also delivers each later
     * change to collectors.
     */
    fun observeState(): StateFlow<RoomSessionState>
    val activeSpeakers: Flow<List<Participant>>

    fun release()
    fun pause()
    fun resume()
    /**
     * A call with no argument applies the capture parameter of VideoPreset169.H216.
     */
    fun changeVideoQuality(params: VideoCaptureParameter=VideoPreset169.H216.capture)

    /**
     * Both this result and the rtm property are nullable, so callers must check for null before
     * using RTM.
     */
    suspend fun bindRtm(): RoomSession?
    val rtm: RTM?
    fun releaseRtm()
}
