/*
 * The four modifier getters each test one bit of the jnativehook modifier mask with a bitwise and.
 * isModifierPressed is true when any of the four bits is set. The mask itself stays private, so it
 * is read only through these getters.
 */
package top.myrest.myflow.event

import com.github.kwhat.jnativehook.NativeInputEvent

/**
 * A key event of the native hook.
 *
 * @param keyCode the native key code
 * @param modifiers the native modifier mask
 * @param inApp whether the action window had focus
 */
open class MyNativeKeyEvent(val keyCode: Int, private val modifiers: Int, val inApp: Boolean) : AppEvent {

    val isShiftPressed: Boolean
        get() = (modifiers and NativeInputEvent.SHIFT_MASK) != 0

    val isControlPressed: Boolean
        get() = (modifiers and NativeInputEvent.CTRL_MASK) != 0

    val isAltPressed: Boolean
        get() = (modifiers and NativeInputEvent.ALT_MASK) != 0

    val isMetaPressed: Boolean
        get() = (modifiers and NativeInputEvent.META_MASK) != 0

    fun isModifierPressed(): Boolean = isShiftPressed || isControlPressed || isAltPressed || isMetaPressed
}
