/*
 * Keeps no rotation or position data, only the event itself.
 */
package top.myrest.myflow.event

class NativeMouseWheelEvent : AppEvent
