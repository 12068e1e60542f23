/*
 * Starts and stops room screen-share streams; only start's result map allows null values.
 */
package dev.draneren.core.rtm

interface ScreenShare {
    fun start(roomId: String, streamId: String): Map<String, String?>

    fun stop(roomId: String, streamId: String): Map<String, String>
}
