package dev.draneren.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody

/**
 * Name, size and MIME type of a file:// or content:// uri. A size that cannot be read is -1.
 */
fun Uri.getFileInfo(context: Context): UriFileInfo {
    // These defaults stand when a provider gives no DISPLAY_NAME or SIZE; "file" covers a uri with
    // no path segment.
    var name = lastPathSegment ?: "file"
    var size = -1L
    if (scheme == ContentResolver.SCHEME_FILE) {
        val file = File(path ?: "")
        // isFile is false for a missing path or a directory, which leaves size at -1.
        if (file.isFile) size = file.length()
    } else {
        // A null cursor or an empty one leaves name and size at their defaults.
        context.contentResolver.query(this, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (nameIndex >= 0 && !cursor.isNull(nameIndex)) name = cursor.getString(nameIndex)
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
            }
        }
    }
    // Example: the name "photo.PNG" gives the extension "png" after lowercasing; a name with no
    // dot gives an empty extension.
    val mimeType = context.contentResolver.getType(this)
        ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
        ?: "application/octet-stream"
    return UriFileInfo(name, size, mimeType)
}

/** The multipart "file" part, streamed from this uri with progress. */
fun Context.createMultipartFromUri(
    uri: Uri,
    callback: UriProgressRequestBody.ProgressCallback
): MultipartBody.Part {
    val info = uri.getFileInfo(this)
    // info.size may still be -1 here and is passed on unchanged.
    val body = UriProgressRequestBody(this, uri, info.mimeType.toMediaType(), info.size, callback)
    return MultipartBody.Part.createFormData("file", info.name, body)
}
