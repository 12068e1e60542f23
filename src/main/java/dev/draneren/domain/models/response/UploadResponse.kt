/*
 * Describes an uploaded attachment; all fields are nullable, and the size is a string.
 */
package dev.draneren.domain.models.response

data class UploadResponse(
    val attachment_id: String?,
    val file_name: String?,
    val file_size: String?,
    val mime_type: String?
) : ErrorModel()
