package dev.draneren.core.call

import dev.draneren.android.ConnectOptions
import dev.draneren.android.RoomOptions
import dev.draneren.android.DraneRenOverrides
import dev.draneren.android.renderer.SurfaceViewRenderer
import dev.draneren.android.renderer.TextureViewRenderer
import dev.draneren.core.RoomSession
import dev.draneren.domain.models.VideoCodecOptions

/**
 * Interface representing a video call.
 */
public interface Call {
    /**
     * Initializes a [SurfaceViewRenderer] for video rendering.
     * @param viewRenderer The SurfaceViewRenderer to initialize.
     */
    public fun initVideoRenderer(viewRenderer: SurfaceViewRenderer)

    /**
     * Initializes a [TextureViewRenderer] for video rendering.
     * @param viewRenderer The TextureViewRenderer to initialize.
     */
    public fun initVideoRenderer(viewRenderer: TextureViewRenderer)

    /**
     * Starts a new call with the given parameters.
     * @param callerId - The ID of the caller.
     * @param calleeId - The ID of the callee.
     * @param audio - Whether audio is enabled for the call.
     * @param video - Whether video is enabled for the call.
     * @param onSuccess - A callback to be invoked on successful call start.
     */
    public suspend fun start(
        callerId: String = "caller_1",
        calleeId: String = "callee_1",
        audio: Boolean = true,
        video: Boolean = true,
        onSuccess: ((callerName: String, calleeName: String) -> Unit)? = null,
    ): RoomSession?

    /**
     * Starts a new call with the given parameters and options.
     * @param callerId - The ID of the caller.
     * @param calleeId - The ID of the callee.
     * @param connectOptions - Options for connecting to the call.
     * @param roomOptions - Options for the room.
     * @param draneRenOverrides - DraneRen-specific overrides.
     * @param videoCodecOptions - Options for video codec.
     * @param onSuccess - A callback to be invoked on successful call start.
     */
    public suspend fun start(
        callerId: String = "caller_1",
        calleeId: String = "callee_1",
        connectOptions: ConnectOptions = ConnectOptions(),
        roomOptions: RoomOptions = RoomOptions(),
        draneRenOverrides: DraneRenOverrides = DraneRenOverrides(),
        videoCodecOptions: VideoCodecOptions = VideoCodecOptions(),
        onSuccess: ((callerName: String, calleeName: String) -> Unit)? = null,
    ): RoomSession?

    /**
     * Joins an existing call.
     * @param callId - The ID of the call to join.
     * @param audio - Whether to enable audio when joining.
     * @param video - Whether to enable video when joining.
     */
    public suspend fun join(
        callId: String,
        audio: Boolean = false,
        video: Boolean = false,
    ): RoomSession?

    /**
     * Joins an existing call with options.
     * @param callId - The ID of the call to join.
     * @param connectOptions - Options for connecting to the call.
     * @param roomOptions - Options for the room.
     * @param draneRenOverrides - DraneRen-specific overrides.
     * @param videoCodecOptions - Options for video codec.
     */
    public suspend fun join(
        callId: String,
        connectOptions: ConnectOptions = ConnectOptions(),
        roomOptions: RoomOptions = RoomOptions(),
        draneRenOverrides: DraneRenOverrides = DraneRenOverrides(),
        videoCodecOptions: VideoCodecOptions = VideoCodecOptions(),
    ): RoomSession?

    /**
     * Ends the current call.
     */
    public suspend fun end()

    /**
     * Mutes or unmutes the microphone.
     * @param enable - The requested microphone mute state.
     */
    public suspend fun mute(enable: Boolean)

    /**
     * Attempts to kick out all other participants from the call.
     */
    public suspend fun kick()

    /**
     * Enables or disables the video.
     * @param enable - The requested video state.
     */
    public suspend fun videoOff(enable: Boolean)

    /**
     * Turns off the screen share.
     */
    public suspend fun screenOff()
}
