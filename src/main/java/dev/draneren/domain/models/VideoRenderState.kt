/*
 * Holds a nullable video track alongside muted and front-camera flags.
 */
package dev.draneren.domain.models

import dev.draneren.android.room.track.VideoTrack

data class VideoRenderState(
  val track: VideoTrack?,
  val isMuted: Boolean,
  val isFrontCamera: Boolean,
)
