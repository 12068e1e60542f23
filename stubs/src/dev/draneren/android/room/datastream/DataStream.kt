/* Stand-in for the media client library's text stream types, written from the SDK's callers. */
package dev.draneren.android.room.datastream

data class StreamTextOptions(val topic: String = "")

data class TextStreamInfo(val id: String, val topic: String)
