package dev.draneren

import android.content.Context
import dev.draneren.core.DraneRen
import dev.draneren.data.repository.hub.DraneRenImpl
import dev.draneren.utils.Constants
import dev.draneren.utils.PreferenceManager
import dev.draneren.utils.PreferenceManagerImpl
import dev.draneren.utils.SessionManager
import dev.draneren.utils.DraneRenConfig

/**
 * Main entry point for the DraneRen SDK.
 *
 * Provides application-level access to DraneRen services.
 * Use [create] to initialize, then [draneRen] to perform operations.
 */
object DraneRenSDK {

    /**
     * Volatile so an instance set by create on one thread is seen by draneRen getters on other
     * threads.
     */
    @Volatile
    private var _draneRen: DraneRen? = null

    /**
     * @return DraneRen instance
     * @throws IllegalStateException if SDK not initialized
     */
    val draneRen: DraneRen
        get() = _draneRen
            ?: throw IllegalStateException("DraneRenSDK is not initialized. Call create() first.")

    /**
     * Initializes the SDK with the provided configuration.
     * Calling it again logs a notice and replaces the existing instance.
     */
    fun create(context: Context, config: DraneRenConfig) {
        // A second call is not rejected: it only logs, then the old instance is replaced.
        if (_draneRen != null) {
            Constants.consoleLog(config.debug, "DraneRenSDK is already initialized.")
        }
        _draneRen = createDraneRenInstance(context, config)
    }

    private fun createDraneRenInstance(
        context: Context,
        config: DraneRenConfig
    ): DraneRen {
        // Must run before RetrofitClient is first touched: its logging levels read
        // Constants.debugBody once, so a later create with another debug flag leaves them
        // unchanged.
        SessionManager.applyConfig(config)
        Constants.debugBody = config.debug

        val pref: PreferenceManager = PreferenceManagerImpl(context)

        // Holds the application context, not the caller's, so an Activity passed in is not kept
        // alive.
        return DraneRenImpl(
            context = context.applicationContext,
            config = config,
            prefs = pref
        )
    }
}
