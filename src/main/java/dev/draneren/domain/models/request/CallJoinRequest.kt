/*
 * Pairs a call identifier with an app identifier; both are required non-null strings.
 */
package dev.draneren.domain.models.request

data class CallJoinRequest(
    val call_id: String,
    val app_id: String
)
