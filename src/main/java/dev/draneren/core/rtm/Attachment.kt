/*
 * Sends a batch of attachment objects and reports the outcome as a nullable Boolean.
 */
package dev.draneren.core.rtm

import dev.draneren.domain.models.AttachmentObject

interface Attachment {
    fun send(attachmentObject: List<AttachmentObject>): Boolean?
}
