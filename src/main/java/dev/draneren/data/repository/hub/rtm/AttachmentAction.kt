/*
 * Sends a list of attachments as one chat-attachment event over RTM, tagged with this action's
 * room id.
 */
package dev.draneren.data.repository.hub.rtm

import dev.draneren.core.rtm.Attachment
import dev.draneren.core.rtm.EVENT
import dev.draneren.core.rtm.RTM
import dev.draneren.domain.models.AttachmentObject
import java.util.UUID

internal class AttachmentAction(
    private val rtm: RTM,
    val roomId: String
) : Attachment {
    override fun send(attachmentObject: List<AttachmentObject>): Boolean? {
        // Each call makes a fresh random UUID as the message id, so sending twice gives two
        // separate messages; each attachment is turned into a map with toMap.
        val isSent = rtm.send(
            EVENT.CHAT_ATTACHMENT,
            mapOf(
                "room_id" to roomId,
                "message_id" to UUID.randomUUID().toString(),
                "attachments" to attachmentObject.map { it.toMap() }
            )
        )
        // Only the first part of the result from rtm.send is passed back to the caller.
        return isSent.first
    }
}
