package dev.draneren.core.messaging

import android.content.Context
import android.net.Uri
import dev.draneren.data.repository.network.AttachmentState
import dev.draneren.domain.models.response.UploadResponse
import java.io.File
import kotlinx.coroutines.flow.Flow

/**
 * Both calls report through a Flow of AttachmentState, so progress and the final result arrive as
 * emissions.
 */
interface Attachment {
    /**
     * Upload an attachment from a local URI.
     */
    fun upload(context: Context, uri: Uri): Flow<AttachmentState<UploadResponse>>

    /**
     * Upload a local file with the given MIME type.
     */
    fun upload(file: File, mimeType: String): Flow<AttachmentState<UploadResponse>>

    /**
     * Download an attachment by ID to a local file.
     */
    fun download(attachmentId: String, destination: File): Flow<AttachmentState<File>>
}
