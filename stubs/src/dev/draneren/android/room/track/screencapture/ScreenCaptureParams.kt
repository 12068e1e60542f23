/* Stand-in for the media client library's screen capture parameters, written from the SDK's callers. */
package dev.draneren.android.room.track.screencapture

import android.content.Intent

data class ScreenCaptureParams(val mediaProjectionPermissionResultData: Intent)
