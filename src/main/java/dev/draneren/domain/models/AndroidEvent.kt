/*
 * Pairs a DraneRenEvent with a room name as one immutable value.
 */
package dev.draneren.domain.models

import dev.draneren.core.DraneRenEvent

data class AndroidEvent(
  val roomName: String,
  val event: DraneRenEvent,
)
