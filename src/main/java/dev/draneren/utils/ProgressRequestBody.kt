/*
 * Streams a file into an OkHttp multipart upload, or a response body into a file, and reports
 * integer progress through ProgressCallback as the bytes pass. Both directions hand the copying to
 * copyWithProgress along with the total to measure against. On upload that total is the file's
 * length; on download it is the body's declared contentLength.
 */
package dev.draneren.utils

import java.io.File
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okio.BufferedSink
import okio.buffer
import okio.sink

class ProgressRequestBody(
    private val file: File,
    private val contentType: MediaType,
    private val callback: ProgressCallback
) : RequestBody() {

    interface ProgressCallback {
        fun onProgress(progress: Int)
    }

    override fun contentType(): MediaType = contentType

    /**
     * A known length lets OkHttp send a Content-Length header instead of chunked encoding.
     */
    override fun contentLength(): Long = file.length()

    /**
     * Each call opens a fresh stream over the file and closes it with use, so a repeated write
     * starts again from byte zero.
     */
    override fun writeTo(sink: BufferedSink) {
        file.inputStream().use { copyWithProgress(it, sink, file.length(), callback::onProgress) }
    }
}

/** The multipart "file" part, streamed from this file with progress. */
fun File.createMultipartWithProgress(
    mimeType: String,
    callback: ProgressRequestBody.ProgressCallback
): MultipartBody.Part =
    MultipartBody.Part.createFormData("file", name, ProgressRequestBody(this, mimeType.toMediaType(), callback))

/** Writes this body to destination and closes it, reporting progress against its length. */
fun ResponseBody.downloadTo(destination: File, callback: ProgressRequestBody.ProgressCallback) {
    // The inner use closes the file sink first and the outer one then closes the response body,
    // even if the copy throws.
    use { body ->
        destination.sink().buffer().use { sink ->
            copyWithProgress(body.byteStream(), sink, body.contentLength(), callback::onProgress)
        }
    }
}
