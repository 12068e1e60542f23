/* Stand-in for the media client library's incoming text stream: it holds the whole text sent. */
package dev.draneren.android.room.datastream.incoming

import dev.draneren.android.room.datastream.TextStreamInfo

class TextStreamReceiver(val info: TextStreamInfo, val text: String)
