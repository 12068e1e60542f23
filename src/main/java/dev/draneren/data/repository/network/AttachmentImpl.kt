/*
 * Runs attachment uploads and downloads as cold flows that report progress as AttachmentState
 * values. Each call builds a channelFlow that emits Loading, then Progress updates pushed from a
 * body callback, and then a Success or an Error. Uploads send the file as a multipart part and the
 * room name as a plain-text part through the shared ApiRepository. The Uri variant checks its
 * source before it emits Loading. Failed Results and thrown exceptions both become Error, and a
 * code is attached only when the failure is an ApiException.
 */
package dev.draneren.data.repository.network

import android.content.Context
import android.net.Uri

import dev.draneren.apiService.ApiException
import dev.draneren.core.messaging.Attachment
import dev.draneren.domain.models.response.UploadResponse
import dev.draneren.utils.ProgressRequestBody
import dev.draneren.utils.UriProgressRequestBody
import dev.draneren.utils.createMultipartFromUri
import dev.draneren.utils.createMultipartWithProgress
import dev.draneren.utils.downloadTo
import dev.draneren.utils.getFileInfo

import java.io.File

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class AttachmentImpl(
	val roomName: String,
	val repository: ApiRepository = ApiRepository()
) : Attachment {

	@OptIn(ExperimentalCoroutinesApi::class)
	override fun upload(file: File, mimeType: String): Flow<AttachmentState<UploadResponse>> =
		channelFlow {
			send(AttachmentState.Loading)
			try {
				val part = file.createMultipartWithProgress(mimeType,
					object : ProgressRequestBody.ProgressCallback {
						override fun onProgress(progress: Int) {
							// onProgress is a plain, non-suspending callback, so it uses trySend.
							// When the buffer is full, the update is dropped and the upload is not
							// blocked.
							trySend(AttachmentState.Progress(progress))
						}
					}
				)

				// The room name goes as its own text/plain form part next to the file.
				val roomIdPart = roomName.toRequestBody("text/plain".toMediaType())
				val result = repository.upload(part, roomIdPart)

				// A successful call can still carry a server error string. Only a null error
				// counts as Success.
				result.onSuccess { uploadResponse ->
					if (uploadResponse.error == null) {
						send(AttachmentState.Success(uploadResponse))
					} else {
						send(AttachmentState.Error(uploadResponse.error ?: "Upload failed"))
					}
				}.onFailure { error ->
					val message = error.message ?: "Unknown error"
					// Failures that are not an ApiException give a null code.
					val code = (error as? ApiException)?.code
					send(AttachmentState.Error(message, code, error))
				}
			} catch (e: Exception) {
				// Exceptions thrown while building the part or calling the repository become an
				// Error with no code instead of reaching the collector.
				send(AttachmentState.Error(e.message ?: "Unexpected error", null, e))
			}
		}

	@OptIn(ExperimentalCoroutinesApi::class)
	override fun upload(context: Context, uri: Uri): Flow<AttachmentState<UploadResponse>> =
		channelFlow {
			try {
				// These checks run before Loading, so a rejected Uri produces a single Error and
				// no Loading.
				if (uri == Uri.EMPTY) {
					send(AttachmentState.Error("File not found"))
					return@channelFlow
				}

				val fileInfo = uri.getFileInfo(context)
				if (fileInfo.size <= 0) {
					send(AttachmentState.Error("Unable to determine file size"))
					return@channelFlow
				}
				// 1024L * 1024 * 1024 is 1,073,741,824 bytes. A file of exactly that size passes,
				// and one byte more is rejected.
				if (fileInfo.size > 1024L * 1024 * 1024) {
					send(AttachmentState.Error("Maximum file size allowed is 1 GB"))
					return@channelFlow
				}

				send(AttachmentState.Loading)

				val part = context.createMultipartFromUri(uri,
					object : UriProgressRequestBody.ProgressCallback {
						override fun onProgress(progress: Int) {
							trySend(AttachmentState.Progress(progress))
						}
					}
				)

				val roomIdPart = roomName.toRequestBody("text/plain".toMediaType())
				val result = repository.upload(part, roomIdPart)

				result.onSuccess { upload ->
					if (upload.error == null) {
						send(
							AttachmentState.Success(
								upload,
							)
						)
					} else {
						send(
							AttachmentState.Error(upload.error ?: "Upload failed")
						)
					}
				}.onFailure { error ->
					val message = error.message ?: "Unknown error"
					val code = (error as? ApiException)?.code
					send(AttachmentState.Error(message, code, error))
				}
			} catch (e: Exception) {
				send(AttachmentState.Error(e.message ?: "Unexpected error", null, e))
			}
		}

	@OptIn(ExperimentalCoroutinesApi::class)
	override fun download(
		attachmentId: String,
		destination: File
	): Flow<AttachmentState<File>> = channelFlow {
		send(AttachmentState.Loading)
		try {
			val result = repository.download(attachmentId)
			result.onSuccess { responseBody ->
				responseBody.downloadTo(destination, object : ProgressRequestBody.ProgressCallback {
					override fun onProgress(progress: Int) {
						trySend(AttachmentState.Progress(progress))
					}
				})
				// Success is sent only after downloadTo returns. An exception from downloadTo
				// skips it and is caught below as an Error.
				send(AttachmentState.Success(destination))
			}.onFailure { error ->
				val message = error.message ?: "Unknown error"
				val code = (error as? ApiException)?.code
				send(AttachmentState.Error(message, code, error))
			}
		} catch (e: Exception) {
			send(AttachmentState.Error(e.message ?: "Unexpected error", null, e))
		}
	}
}
