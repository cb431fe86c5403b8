/*
 * Pairs a property key with its possibly null value and a fallback for reading it.
 */
package top.myrest.myflow.util

/**
 * One named property of the running platform, such as a system property.
 */
class PlatformProperty<T>(val key: String, val value: T?, private val defaultValue: T) {
    val nonNullValue: T
        get() = value ?: defaultValue
}
