/*
 * Carries the pointer's x and y, with no button or modifier data.
 */
package top.myrest.myflow.event

class NativeMouseMovedEvent(val x: Int, val y: Int) : AppEvent
