/*
 * Returns the new call's id and room, plus the inherited error field.
 */
package dev.draneren.domain.models.response

data class CallStartResponse(
    val call_id: String,
    val room: String
) : ErrorModel()
