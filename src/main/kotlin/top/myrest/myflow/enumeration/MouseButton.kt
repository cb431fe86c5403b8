/*
 * Names jnativehook's five button codes. ofButton scans the constants in declaration order and
 * returns the first whose code matches, or null when none does.
 */
package top.myrest.myflow.enumeration

import com.github.kwhat.jnativehook.mouse.NativeMouseEvent

enum class MouseButton(val button: Int) {
    LEFT(NativeMouseEvent.BUTTON1),
    RIGHT(NativeMouseEvent.BUTTON2),
    MIDDLE(NativeMouseEvent.BUTTON3),
    BACK(NativeMouseEvent.BUTTON4),
    FORWARD(NativeMouseEvent.BUTTON5);

    companion object {
        /**
         * Null for NOBUTTON and unknown buttons.
         */
        fun ofButton(button: Int): MouseButton? {
            return entries.firstOrNull { it.button == button }
        }
    }
}
