/*
 * Key-release counterpart; only listeners registered for this class receive it.
 */
package top.myrest.myflow.event

class NativeKeyReleasedEvent(keyCode: Int, modifiers: Int, inApp: Boolean) : MyNativeKeyEvent(keyCode, modifiers, inApp)
