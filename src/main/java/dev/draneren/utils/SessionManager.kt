/*
 * Holds one process-wide map of HTTP header names to values, seeded with defaults, and every read
 * or change of it takes the object's lock. Builder gathers non-empty values into its own separate
 * map. DraneRenConfig.toHeaders fills such a map from config fields, and applyConfig swaps the
 * whole shared map for that result. Readers get a copy through getHeaders, so later changes never
 * reach a map already handed out.
 */
package dev.draneren.utils

object SessionManager {

    /**
     * Unlike the header map, these two fields are read and written without the lock.
     */
    internal var token: String? = null

    internal var authToken: String? = null

    val Authorization = "Authorization"
    val ContentType = "Content-Type"
    val UserAgent = "User-Agent"
    val XSDKVersion = "X-SDK-Version"
    val XAPIKey = "X-API-Key"
    val XAppID = "X-App-ID"
    val XAppSecret = "X-App-Secret"
    val XAppPlatform = "X-App-Platform"
    val XAppIdentifier = "X-App-Identifier"
    val XAppName = "X-App-Name"
    val XDomain = "X-Domain"

    private val headers: MutableMap<String, String> = mutableMapOf(
        ContentType to "application/json",
        UserAgent to "SDK_NAME/SDK_VERSION",
        XSDKVersion to "SDK_VERSION",
        XAPIKey to "",
        XAppID to "",
        XAppSecret to "",
        XAppPlatform to "Android",
        XAppIdentifier to "demoapp.example",
        XAppName to "DemoApp",
        XDomain to "example.com"
    )

    /**
     * Returns the object itself so several updates can be chained, though each call takes the lock
     * on its own.
     */
    @Synchronized
    fun addOrUpdateHeader(key: String, value: String): SessionManager {
        headers[key] = value
        return this
    }

    @Synchronized
    fun addHeaders(newHeaders: Map<String, String>) {
        // Keys already present are overwritten, and all other existing keys are kept.
        headers.putAll(newHeaders)
    }

    @Synchronized
    fun removeHeader(key: String) {
        headers.remove(key)
    }

    @Synchronized
    fun clear() {
        headers.clear()
    }

    @Synchronized
    fun getHeaders(): Map<String, String> = headers.toMap()

    @Synchronized
    fun getHeader(key: String): String? = headers[key]

    fun builder(): Builder = Builder()

    class Builder {
        private val tempHeaders = mutableMapOf<String, String>()

        // Null or empty values are skipped.
        fun header(key: String, value: String?): Builder {
            // For example, appName(null) stores no X-App-Name entry, so once the result is applied
            // that header is missing rather than holding its default.
            if (!value.isNullOrEmpty()) tempHeaders[key] = value
            return this
        }

        fun tokenBearer(value: String): Builder {
            // A value of abc is stored as Bearer abc.
            return header(Authorization, "Bearer $value")
        }

        fun contentType(value: String): Builder {
            return header(ContentType, value)
        }

        fun userAgent(value: String): Builder {
            return header(UserAgent, value)
        }

        fun sdkVersion(value: String): Builder {
            return header(XSDKVersion, value)
        }

        fun apiKey(value: String): Builder {
            return header(XAPIKey, value)
        }

        fun appId(value: String): Builder {
            return header(XAppID, value)
        }

        fun appSecret(value: String): Builder {
            return header(XAppSecret, value)
        }

        fun platform(value: String): Builder {
            return header(XAppPlatform, value)
        }

        fun appIdentifier(value: String): Builder {
            return header(XAppIdentifier, value)
        }

        fun appName(value: String?): Builder {
            return header(XAppName, value)
        }

        fun domain(value: String?): Builder {
            return header(XDomain, value)
        }

        fun build(): Map<String, String> {
            // Hands out the builder's own map, not a copy.
            return tempHeaders
        }
    }

    @Synchronized
    fun applyConfig(config: DraneRenConfig) {
        // The new map is built before the clear, and both steps run under one lock, so readers see
        // either the old map or the new one. Headers added earlier through addOrUpdateHeader are
        // dropped.
        val newHeaders = config.toHeaders()
        headers.clear()
        headers.putAll(newHeaders)
    }
}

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
