/*
 * Groups connection, credential and media settings in one value; only ws_url can be reassigned
 * after construction.
 */
package dev.draneren.utils

/**
 * All fields have defaults, so a bare DraneRenConfig() is valid.
 */
data class DraneRenConfig(
    val api_key: String = "",
    val app_id: String = "",
    val app_secret: String = "",
    val app_platform: String = "Android",
    val app_identifier: String = "app.example",
    val app_name: String? = null,
    val domain: String? = null,
    val username: String = "",
    val password: String = "",
    var ws_url: String? = null,
    val timeout: Int = 10,
    val allow_video: Boolean = true,
    val allow_audio: Boolean = true,
    val allow_screen: Boolean = true,
    val debug: Boolean = false

)
