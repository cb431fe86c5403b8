/*
 * Backs a Kotlin delegated property with an AtomicReference, so each read and write is atomic, and
 * passes every newly assigned value to an optional callback.
 */
package top.myrest.myflow.util

import java.util.concurrent.atomic.AtomicReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * 基于AtomicReference的属性委托，赋值后回调onSetValue
 */
class AtomicReferenceDelegate<T>(
    value: T,
    private val onSetValue: ((T) -> Unit)? = null
) : ReadWriteProperty<Any?, T> {

    private val atomicReference: AtomicReference<T> = AtomicReference(value)

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = atomicReference.get()

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        atomicReference.set(value)
        // Runs after the store, so the callback already sees the new value.
        onSetValue?.invoke(value)
    }
}
