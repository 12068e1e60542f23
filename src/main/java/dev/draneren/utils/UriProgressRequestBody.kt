package dev.draneren.utils

import android.content.Context
import android.net.Uri
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream

class UriProgressRequestBody(
    private val context: Context,
    private val uri: Uri,
    private val contentType: MediaType,
    private val fileSize: Long,
    private val callback: ProgressCallback
) : RequestBody() {

    interface ProgressCallback {
        fun onProgress(progress: Int)
    }

    override fun contentType(): MediaType = contentType

    override fun contentLength(): Long = fileSize

    override fun writeTo(sink: BufferedSink) {
        // The size is both the declared content length and the progress divisor, so it must be
        // positive.
        if (fileSize <= 0L) {
            throw IOException("Invalid file size")
        }

        val stream = context.contentResolver.openInputStream(uri)
            ?: throw IOException("Unable to open Uri input stream")

        // Avoids wrapping a stream that is already buffered.
        val input = if (stream is BufferedInputStream) stream
        else BufferedInputStream(stream, BUFFER_SIZE)
        input.use { copyWithProgress(it, sink, fileSize, callback::onProgress) }
    }
}

private const val BUFFER_SIZE = 65_536

/**
 * Copies all of stream into sink, reporting each change of the whole percent of total, then 100
 * once at the end. A total that is not known (not positive) reports 0 until then.
 */
internal fun copyWithProgress(stream: InputStream, sink: BufferedSink, total: Long, onProgress: (Int) -> Unit) {
    val buffer = ByteArray(BUFFER_SIZE)
    var uploadedBytes = 0L
    var lastProgress = -1

    while (true) {
        val bytesRead = stream.read(buffer)
        if (bytesRead == -1) break

        sink.write(buffer, 0, bytesRead)
        uploadedBytes += bytesRead

        // Whole percent written, e.g. 32768 of 65536 bytes gives 50. The callback fires
        // only when this changes.
        val progress = if (total > 0) ((uploadedBytes * 100) / total).toInt() else 0
        if (progress != lastProgress) {
            lastProgress = progress
            onProgress(progress)
        }
    }

    // Reports completion once even if the stream ended before total bytes.
    if (lastProgress < 100) onProgress(100)
}
