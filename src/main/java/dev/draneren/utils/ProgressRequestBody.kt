package dev.draneren.utils

import java.io.File
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okio.BufferedSink
import okio.Source
import okio.buffer
import okio.sink
import okio.source

class ProgressRequestBody(
    private val file: File,
    private val contentType: MediaType,
    private val callback: ProgressCallback
) : RequestBody() {

    interface ProgressCallback {
        fun onProgress(progress: Int)
    }

    override fun contentType(): MediaType = contentType

    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        file.source().use { copyWithProgress(it, sink, file.length(), callback) }
    }
}

/**
 * Copies all of source into sink, reporting each change of the whole percent of total.
 */
internal fun copyWithProgress(
    source: Source,
    sink: BufferedSink,
    total: Long,
    callback: ProgressRequestBody.ProgressCallback
) {
    var copied = 0L
    var lastProgress = -1
    while (true) {
        val read = source.read(sink.buffer, 65_536)
        if (read == -1L) break
        sink.emit()
        copied += read
        val progress = if (total > 0) ((copied * 100) / total).toInt() else 0
        if (progress != lastProgress) {
            lastProgress = progress
            callback.onProgress(progress)
        }
    }
    if (lastProgress < 100) callback.onProgress(100)
}

/** The multipart "file" part, streamed from this file with progress. */
fun File.createMultipartWithProgress(
    mimeType: String,
    callback: ProgressRequestBody.ProgressCallback
): MultipartBody.Part =
    MultipartBody.Part.createFormData("file", name, ProgressRequestBody(this, mimeType.toMediaType(), callback))

/** Writes this body to destination and closes it, reporting progress against its length. */
fun ResponseBody.downloadTo(destination: File, callback: ProgressRequestBody.ProgressCallback) {
    use { body ->
        destination.sink().buffer().use { sink ->
            copyWithProgress(body.source(), sink, body.contentLength(), callback)
        }
    }
}
