/*
 * Three required flags choose audio, video and screen; none has a default value.
 */
package dev.draneren.domain.models.request

data class CallParamsRequest(
    val audio: Boolean,
    val video: Boolean,
    val screen: Boolean
)
