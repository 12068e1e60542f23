package dev.draneren.core.call

import dev.draneren.android.ConnectOptions
import dev.draneren.android.RoomOptions
import dev.draneren.android.DraneRenOverrides
import dev.draneren.core.RoomSession
import dev.draneren.domain.models.VideoCodecOptions

/**
 * Interface representing the actions that can be performed on a video call.
 */
public interface CallAction {
    /**
     * Handles a call error with a message.
     * @param message - A message describing the error.
     */
    public fun onError(message: String)

    /**
     * Connects to DraneRen.
     * @param roomId - The ID of the room to connect to.
     * @param isHost - Whether the user is a host or not.
     * @param token - A token for authentication.
     * @param connectOptions - Options for the connection.
     */
    public suspend fun connectDraneRen(
        roomId: String,
        isHost: Boolean,
        token: String,
        connectOptions: ConnectOptions,
    ): RoomSession

    /**
     * Connects to DraneRen with additional options.
     * @param roomId - The ID of the room to connect to.
     * @param isHost - Whether the user is a host or not.
     * @param token - A token for authentication.
     * @param connectOptions - Options for the connection.
     * @param roomOptions - Options for the room.
     * @param overrides - DraneRen-specific overrides.
     * @param publishOptions - Options for video codec.
     */
    public suspend fun connectDraneRen(
        roomId: String,
        isHost: Boolean,
        token: String,
        connectOptions: ConnectOptions = ConnectOptions(),
        roomOptions: RoomOptions = RoomOptions(),
        overrides: DraneRenOverrides = DraneRenOverrides(),
        publishOptions: VideoCodecOptions = VideoCodecOptions(),
    ): RoomSession

    /**
     * Returns the session for the given room, if any.
     */
    public fun session(room: String): RoomSession?
}
