/*
 * Wraps one call identifier; same shape as CallEndRequest but a distinct type.
 */
package dev.draneren.domain.models.request

data class CallIdForRequest(
    val call_id: String
)
