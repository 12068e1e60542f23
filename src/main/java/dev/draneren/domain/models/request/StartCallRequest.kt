/*
 * Asks to start a call from caller to callee; omitted options default to video, peer type,
 * recording and empty metadata.
 */
package dev.draneren.domain.models.request

data class StartCallRequest(
    val caller_id: String,
    val callee_id: String,
    val video: Boolean? = true,
    val call_type: String? = "peer",
    val recording: Boolean? = true,
    val metadata: CallMetadata? = CallMetadata()
)
