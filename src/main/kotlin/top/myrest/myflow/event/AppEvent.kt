package top.myrest.myflow.event

/**
 * Marker for classes sent through [EventBus].
 */
interface AppEvent
