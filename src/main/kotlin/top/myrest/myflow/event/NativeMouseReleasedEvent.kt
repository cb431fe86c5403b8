/*
 * Carries no button or position; listeners learn only that a release happened.
 */
package top.myrest.myflow.event

class NativeMouseReleasedEvent : AppEvent
