/*
 * Carries a single call identifier in the snake_case field call_id.
 */
package dev.draneren.domain.models.request

data class CallEndRequest(
    val call_id: String
)
