/*
 * Holds a plan string that defaults to "basic" when no value is passed.
 */
package dev.draneren.domain.models.request

data class CallMetadata(
    val plan: String = "basic"
)
