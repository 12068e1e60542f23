/*
 * Video encoding settings defaulting to simulcast on, no encoding, and VP8's codec name.
 */
package dev.draneren.domain.models

import dev.draneren.android.room.track.VideoCodec
import dev.draneren.android.room.track.VideoEncoding

data class VideoCodecOptions(
    val videoEncoding: VideoEncoding? = null,
    val simulcast: Boolean = true,
    val videoCodec: String = VideoCodec.VP8.codecName
)
