/*
 * Key-press event; EventBus matches exact classes, so MyNativeKeyEvent listeners never receive it.
 */
package top.myrest.myflow.event

class NativeKeyPressedEvent(keyCode: Int, modifiers: Int, inApp: Boolean) : MyNativeKeyEvent(keyCode, modifiers, inApp)
