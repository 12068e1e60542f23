/*
 * Holds a file's name, byte size and MIME type together.
 */
package dev.draneren.utils

data class UriFileInfo(
    val name: String,
    val size: Long,
    val mimeType: String
)
