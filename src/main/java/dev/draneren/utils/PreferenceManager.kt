/*
 * Keeps strings in the app-private SharedPreferences file draneren_prefs, the file the tests read
 * user_token from; a missing key reads as null, and putting null removes the key.
 */
package dev.draneren.utils

import android.content.Context

interface PreferenceManager {
    fun getString(key: String): String?
    fun putString(key: String, value: String?)
}

class PreferenceManagerImpl(context: Context) : PreferenceManager {
    private val prefs = context.getSharedPreferences("draneren_prefs", Context.MODE_PRIVATE)

    override fun getString(key: String): String? = prefs.getString(key, null)

    override fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }
}
