/*
 * Holds file attachment metadata and converts it to a string-keyed map.
 */
package dev.draneren.domain.models

data class AttachmentObject(
    val file_id: String,
    val name: String,
    val size: Long,
    val mime_type: String,
    val url: String? = null,
    val thumbnail_url: String? = null
) {
    /**
     * Null URLs stay in the map as null-valued entries.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "file_id" to file_id,
        "name" to name,
        "size" to size,
        "mime_type" to mime_type,
        "url" to url,
        "thumbnail_url" to thumbnail_url,
    )
}
