/*
 * Stand-in for the media client library's property flows, written from the SDK's callers: a
 * property declared "by flowDelegate(initial)" keeps its value in a StateFlow, and flow / getFlow
 * hand that StateFlow out for a reference to the property.
 */
package dev.draneren.android.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty0
import kotlin.reflect.jvm.isAccessible
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class FlowDelegate<T>(initial: T) : ReadWriteProperty<Any?, T> {
    internal val state = MutableStateFlow(initial)

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = state.value

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        state.value = value
    }
}

fun <T> flowDelegate(initial: T) = FlowDelegate(initial)

/** The StateFlow behind a property declared by flowDelegate. */
@Suppress("UNCHECKED_CAST")
@get:JvmName("propertyFlow")
val <T> KProperty0<T>.flow: StateFlow<T>
    get() {
        isAccessible = true
        val delegate = getDelegate() as? FlowDelegate<T>
            ?: throw IllegalArgumentException("$name is not an observable property")
        return delegate.state.asStateFlow()
    }

fun <T> KProperty0<T>.getFlow(): StateFlow<T> = flow

@JvmName("getFlowOf")
fun <T> getFlow(property: KProperty0<T>): StateFlow<T> = property.flow
