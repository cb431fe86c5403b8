/*
 * Carries no coordinates; listeners learn only that a drag occurred.
 */
package top.myrest.myflow.event

class NativeMouseDraggedEvent : AppEvent
