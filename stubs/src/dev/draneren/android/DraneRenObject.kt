/*
 * Stand-in for the media client library's entry point and options, written from the SDK's callers.
 */
package dev.draneren.android

import android.content.Context
import dev.draneren.android.room.Room
import dev.draneren.android.room.track.LocalAudioTrackOptions
import dev.draneren.android.room.track.LocalVideoTrackOptions

data class ConnectOptions(
    val micEnabled: Boolean = false,
    val cameraEnabled: Boolean = false,
)

data class RoomOptions(
    val defaultLocalAudioTrackOptions: LocalAudioTrackOptions = LocalAudioTrackOptions(),
    val defaultLocalVideoTrackOptions: LocalVideoTrackOptions = LocalVideoTrackOptions(),
    val adaptiveStream: Boolean = false,
)

/** Nothing is overridden in the stand-in. */
class DraneRenOverrides

object DraneRenObject {
    fun create(
        appContext: Context,
        options: RoomOptions = RoomOptions(),
        overrides: DraneRenOverrides = DraneRenOverrides(),
    ): Room = Room(appContext, options)
}
