/*
 * Binds a listener to one event class: listen registers it under that class, and unlisten removes
 * the instance from every class's list. priority() is read again on each dispatch, so a changed
 * value applies to the next event.
 */
package top.myrest.myflow.event

/**
 * A listener bound to one event class, registered with [listen] and removed with [unlisten].
 * Listeners with a lower [priority] receive an event first.
 */
abstract class BaseEventListener<T>(private val eventClass: Class<T>) : EventListener<T> {

    open fun priority(): Int = 0

    /**
     * Registering an already listening instance again has no effect.
     */
    open fun listen() {
        EventBus.register(eventClass, this)
    }

    open fun unlisten() {
        EventBus.removeListener(this)
    }
}
