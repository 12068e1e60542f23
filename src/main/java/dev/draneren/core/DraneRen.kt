package dev.draneren.core

import dev.draneren.android.ConnectOptions
import dev.draneren.android.RoomOptions
import dev.draneren.android.DraneRenOverrides
import dev.draneren.android.room.track.VideoCaptureParameter
import dev.draneren.core.call.Call
import dev.draneren.domain.models.AndroidEvent
import dev.draneren.domain.models.VideoCodecOptions
import kotlinx.coroutines.flow.Flow

/**
 * Builder methods return DraneRen so calls can be chained. The short join defaults to 5
 * participants, mode "video Group", and audio and video off. Both join and both connect return
 * nullable sessions.
 */
interface DraneRen {
    /*
    builder
     */
    fun withNoiseCancellation(cancel: Boolean): DraneRen

    fun withVideoCaptureParameter(videoPreset: VideoCaptureParameter): DraneRen

    fun withVideoPublishOptions(videoCodecOptions: VideoCodecOptions): DraneRen

    /*
   room operations
    */
    suspend fun join(
        roomName: String,
        maxParticipant: Int=5,
        mode: String = "video Group",
        audio: Boolean=false,
        video: Boolean=false,
    ): RoomSession?

    suspend fun join(
        roomName: String,
        maxParticipant: Int=5,
        mode: String = "video Group",
        connectOptions: ConnectOptions = ConnectOptions(),
        roomOptions: RoomOptions = RoomOptions(),
        overrides: DraneRenOverrides = DraneRenOverrides(),
        publishOptions: VideoCodecOptions = VideoCodecOptions()
    ): RoomSession?

    suspend fun connect(roomName: String): RoomSession?


    suspend fun connect(
        roomName: String,
        connectOptions: ConnectOptions,
        roomOptions: RoomOptions,
        overrides: DraneRenOverrides,
        publishOptions: VideoCodecOptions
    ): RoomSession?

     fun leaveRoom(session: RoomSession)
    /**
     * Sessions are keyed by room name here, the same key getSessions and getSession use.
     */
    fun leaveRoom(roomName: String)
    /**
     * This suspends, unlike both leaveRoom overloads, so it needs a coroutine.
     */
    suspend fun leaveAllRooms()

    /**
     * Fully disconnects and destroys the room session only pass currently active session roomName
     */
    suspend fun clearRoom(roomName:String)

    /**
     * Returns all active sessions.
     */
    val sessions: Map<String, RoomSession>

    /**
     * Returns a active session by roomName.
     */
    fun getSession(roomName: String): RoomSession?

    /*
    events
     */

    fun observeAllEvents(): Flow<AndroidEvent>

    /**
     * Unlike the session getters, this never returns null.
     */
    val call: Call

}
