/*
 * Keeps a mutable string-keyed map edited through chainable put and remove calls.
 */
package dev.draneren.domain.models

class CallOption {
    private val fields = mutableMapOf<String, Any?>()

    fun put(key: String, value: Any?): CallOption {
        fields[key] = value
        return this
    }

    fun remove(key: String): CallOption {
        fields.remove(key)
        return this
    }

    fun get(key: String): Any? = fields[key]

    /**
     * Returns the backing map itself, so later puts remain visible.
     */
    fun toMap(): Map<String, Any?> = fields

    override fun toString(): String {
        return fields.toString()
    }
}
