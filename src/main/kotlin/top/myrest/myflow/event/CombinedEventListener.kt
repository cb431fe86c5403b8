/*
 * Implemented by CombinedEvents listeners; onEvents gets one untyped event per class.
 */
package top.myrest.myflow.event

/**
 * Receives, at once, one event of each class of a combination registered in [CombinedEvents].
 */
interface CombinedEventListener {
    fun onEvents(events: Collection<Any>)
}
