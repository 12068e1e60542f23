@file:JvmName("SessionManagerKt")

package dev.draneren.utils

/**
 * Builds the complete header set for a config. User-Agent becomes SDK_NAME/SDK_VERSION. Null or
 * empty fields are omitted.
 */
fun DraneRenConfig.toHeaders(): Map<String, String> {
    val userAgent = "${Constants.SDK_NAME}/${Constants.SDK_VERSION}"
    return SessionManager.builder()
        .contentType("application/json")
        .userAgent(userAgent)
        .sdkVersion(Constants.SDK_VERSION)
        .apiKey(api_key)
        .appId(app_id)
        .appSecret(app_secret)
        .platform(app_platform)
        .appIdentifier(app_identifier)
        .appName(app_name)
        .domain(domain)
        .build()
}
