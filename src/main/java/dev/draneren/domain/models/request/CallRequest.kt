/*
 * Nests a CallParamsRequest under media, so the three flags sit one level deeper.
 */
package dev.draneren.domain.models.request

data class CallRequest(
    val media: CallParamsRequest
)
