package dev.draneren.core.messaging

import dev.draneren.android.room.datastream.TextStreamInfo
import dev.draneren.android.room.datastream.incoming.TextStreamReceiver
import dev.draneren.android.room.participant.Participant

interface Messaging {
    /**
     * Send a text message on a specific topic.
     */
    suspend fun send(topic: String, message: String): Result<TextStreamInfo>

    /**
     * Register a handler for incoming text streams on a topic.
     */
    fun registerTextStreamHandler(topic: String, handler: (TextStreamReceiver, Participant.Identity) -> Unit)

    /**
     * Unregister the handler for a topic.
     */
    fun unregisterTextStreamHandler(topic: String)
}
