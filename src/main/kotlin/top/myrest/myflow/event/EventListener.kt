/*
 * Base callback type; only BaseEventListener subclasses can change their dispatch priority from 0.
 */
package top.myrest.myflow.event

interface EventListener<T> {
    fun onEvent(detail: EventExtraDetail, event: T)
}
