/*
 * Adapts messaging to the room by topic. Sending goes through the local participant's sendText,
 * and handler registration and removal are passed straight to the room. The only state held is the
 * room and config.
 */
package dev.draneren.data.repository.hub

import dev.draneren.android.room.Room
import dev.draneren.android.room.datastream.StreamTextOptions
import dev.draneren.android.room.datastream.TextStreamInfo
import dev.draneren.android.room.datastream.incoming.TextStreamReceiver
import dev.draneren.android.room.participant.Participant
import dev.draneren.core.messaging.Messaging
import dev.draneren.utils.Constants
import dev.draneren.utils.DraneRenConfig

class MessagingImpl(
    private val room: Room,
    private val config: DraneRenConfig,
) : Messaging {

    override suspend fun send(
        topic: String,
        message: String,
    ): Result<TextStreamInfo> {
        // The full message text is logged, gated by config.debug.
        Constants.consoleLog(config.debug, "MessagingImpl", "send: $message")
        // The Result from sendText is returned unchanged, so a failure reaches the caller as a
        // value.
        return room.localParticipant.sendText(
            text = message,
            options = StreamTextOptions(
                topic = topic,
            ),
        )
    }

    override fun registerTextStreamHandler(
        topic: String,
        handler: (TextStreamReceiver, Participant.Identity) -> Unit,
    ) {
        // The handler is passed as the callback and receives the stream receiver and the sender's
        // identity.
        room.registerTextStreamHandler(
            topic = topic,
            callback = handler,
        )
    }

    override fun unregisterTextStreamHandler(
        topic: String,
    ) {
        room.unregisterTextStreamHandler(
            topic = topic,
        )
    }
}
