package dev.draneren

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import dev.draneren.data.repository.network.AttachmentState
import dev.draneren.utils.SessionManager
import java.io.File
import java.io.RandomAccessFile
import kotlin.random.Random
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class AttachmentTest : SdkTest() {
    /** Serves the files of the cache folder as content:// uris, as an app's file provider would. */
    class FilesProvider : ContentProvider() {
        private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * Returns one row holding the display name and current length, which getFileInfo reads
         * through OpenableColumns; projection and selection are ignored.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
                addRow(arrayOf(uri.lastPathSegment, file(uri).length()))
            }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /**
     * Random bytes give the byte-for-byte comparison after download something to catch; a size of
     * 0 gives an empty file.
     */
    private fun file(name: String, size: Int) = File(context.cacheDir, name).apply { writeBytes(Random.nextBytes(size)) }

    /**
     * Collects the whole flow, so the flow must complete or the test hangs.
     */
    private fun <T> states(flow: Flow<AttachmentState<T>>) = run { flow.toList() }

    /**
     * The cast fails the test with ClassCastException if the flow ends in anything but Error.
     */
    private fun <T> error(flow: Flow<AttachmentState<T>>) = states(flow).last() as AttachmentState.Error

    @Test
    fun aFileUploadsWithProgressAndDownloadsBackByteForByte() {
        val attachment = host().attachment
        val file = file("notes.txt", 300_000)
        val upload = states(attachment.upload(file, "text/plain"))
        assertEquals(AttachmentState.Loading, upload.first())
        // upload[size - 2] is the state just before the final Success, so progress must reach 100
        // before the result arrives.
        assertEquals(AttachmentState.Progress(100), upload[upload.size - 2])
        val sent = (upload.last() as AttachmentState.Success).data
        // file_size comes back as the string "300000", the byte count that file() wrote.
        assertEquals(listOf("notes.txt", "300000", "text/plain"), listOf(sent.file_name, sent.file_size, sent.mime_type))

        val copy = File(context.cacheDir, "copy.txt")
        val download = states(attachment.download(sent.attachment_id!!, copy))
        // Only checks that 100 appears somewhere, not its position as the upload check does.
        assertTrue(AttachmentState.Progress(100) in download)
        assertEquals(AttachmentState.Success(copy), download.last())
        assertArrayEquals(file.readBytes(), copy.readBytes())
    }

    @Test
    fun fileAndContentUrisUploadWithTheirNameSizeAndType() {
        val attachment = host().attachment
        file("photo.png", 5_000)
        Robolectric.setupContentProvider(FilesProvider::class.java, "dev.draneren.files")
        // Both uris name the same 5,000-byte photo.png; the file one is measured on disk and the
        // content one through FilesProvider.query.
        for (uri in listOf(Uri.fromFile(File(context.cacheDir, "photo.png")), Uri.parse("content://dev.draneren.files/photo.png"))) {
            val upload = states(attachment.upload(context, uri))
            assertEquals(AttachmentState.Loading, upload.first())
            val sent = (upload.last() as AttachmentState.Success).data
            assertEquals(listOf("photo.png", "5000", "image/png"), listOf(sent.file_name, sent.file_size, sent.mime_type))
        }
    }

    @Test
    fun missingEmptyOversizedAndRefusedTransfersEndInAnError() {
        val attachment = host().attachment
        assertEquals("File not found", error(attachment.upload(context, Uri.EMPTY)).message)
        val empty = Uri.fromFile(file("empty.txt", 0))
        // A zero-byte file gets the same refusal as a size that cannot be read.
        assertEquals("Unable to determine file size", error(attachment.upload(context, empty)).message)
        // setLength sizes the file to 1,073,741,825 bytes, one past 1024³, without writing any
        // data.
        val huge = File(context.cacheDir, "huge.bin").apply { RandomAccessFile(this, "rw").use { it.setLength(1024L * 1024 * 1024 + 1) } }
        assertEquals("Maximum file size allowed is 1 GB", error(attachment.upload(context, Uri.fromFile(huge))).message)
        // Deleted at once so the large file does not stay in the cache.
        huge.delete()
        assertEquals(404, error(attachment.download("att_missing", File(context.cacheDir, "none"))).code)

        // With this token AuthInterceptor sends Bearer not-a-token, and the backend answers 401.
        SessionManager.authToken = "not-a-token"
        val refused = error(attachment.upload(file("a.txt", 10), "text/plain"))
        assertEquals(401, refused.code)
        assertTrue(refused.message.contains("Unauthorized"))
    }
}
