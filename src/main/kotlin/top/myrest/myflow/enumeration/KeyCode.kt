/*
 * Maps JNativeHook's virtual key codes to the short names used when a hotkey is written as text.
 * It covers the function keys, the main typing block, the navigation keys and the four modifiers.
 * eq compares a raw native code with a constant, and isModifier checks a raw code against Shift,
 * Ctrl, Alt and Meta. The numbers come from NativeKeyEvent itself, so they follow that library's
 * codes, not java.awt key codes.
 */
package top.myrest.myflow.enumeration

import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent

/**
 * Keys by their native hook code. The alias is the name a key has inside a hotkey.
 */
enum class KeyCode(val keyCode: Int, val alias: String) {
    VC_ESCAPE(NativeKeyEvent.VC_ESCAPE, "Esc"),
    VC_F1(NativeKeyEvent.VC_F1, "F1"),
    VC_F2(NativeKeyEvent.VC_F2, "F2"),
    VC_F3(NativeKeyEvent.VC_F3, "F3"),
    VC_F4(NativeKeyEvent.VC_F4, "F4"),
    VC_F5(NativeKeyEvent.VC_F5, "F5"),
    VC_F6(NativeKeyEvent.VC_F6, "F6"),
    VC_F7(NativeKeyEvent.VC_F7, "F7"),
    VC_F8(NativeKeyEvent.VC_F8, "F8"),
    VC_F9(NativeKeyEvent.VC_F9, "F9"),
    VC_F10(NativeKeyEvent.VC_F10, "F10"),
    VC_F11(NativeKeyEvent.VC_F11, "F11"),
    VC_F12(NativeKeyEvent.VC_F12, "F12"),
    /**
     * Symbol keys take as their alias the character that the key types without Shift.
     */
    VC_BACKQUOTE(NativeKeyEvent.VC_BACKQUOTE, "`"),
    VC_0(NativeKeyEvent.VC_0, "0"),
    VC_1(NativeKeyEvent.VC_1, "1"),
    VC_2(NativeKeyEvent.VC_2, "2"),
    VC_3(NativeKeyEvent.VC_3, "3"),
    VC_4(NativeKeyEvent.VC_4, "4"),
    VC_5(NativeKeyEvent.VC_5, "5"),
    VC_6(NativeKeyEvent.VC_6, "6"),
    VC_7(NativeKeyEvent.VC_7, "7"),
    VC_8(NativeKeyEvent.VC_8, "8"),
    VC_9(NativeKeyEvent.VC_9, "9"),
    VC_MINUS(NativeKeyEvent.VC_MINUS, "-"),
    VC_EQUALS(NativeKeyEvent.VC_EQUALS, "="),
    /**
     * Editing keys such as Backspace, Tab and CapsLock use their key-cap names as aliases.
     */
    VC_BACKSPACE(NativeKeyEvent.VC_BACKSPACE, "Backspace"),
    VC_TAB(NativeKeyEvent.VC_TAB, "Tab"),
    VC_CAPS_LOCK(NativeKeyEvent.VC_CAPS_LOCK, "CapsLock"),
    /**
     * Letter aliases are upper case.
     */
    VC_A(NativeKeyEvent.VC_A, "A"),
    VC_B(NativeKeyEvent.VC_B, "B"),
    VC_C(NativeKeyEvent.VC_C, "C"),
    VC_D(NativeKeyEvent.VC_D, "D"),
    VC_E(NativeKeyEvent.VC_E, "E"),
    VC_F(NativeKeyEvent.VC_F, "F"),
    VC_G(NativeKeyEvent.VC_G, "G"),
    VC_H(NativeKeyEvent.VC_H, "H"),
    VC_I(NativeKeyEvent.VC_I, "I"),
    VC_J(NativeKeyEvent.VC_J, "J"),
    VC_K(NativeKeyEvent.VC_K, "K"),
    VC_L(NativeKeyEvent.VC_L, "L"),
    VC_M(NativeKeyEvent.VC_M, "M"),
    VC_N(NativeKeyEvent.VC_N, "N"),
    VC_O(NativeKeyEvent.VC_O, "O"),
    VC_P(NativeKeyEvent.VC_P, "P"),
    VC_Q(NativeKeyEvent.VC_Q, "Q"),
    VC_R(NativeKeyEvent.VC_R, "R"),
    VC_S(NativeKeyEvent.VC_S, "S"),
    VC_T(NativeKeyEvent.VC_T, "T"),
    VC_U(NativeKeyEvent.VC_U, "U"),
    VC_V(NativeKeyEvent.VC_V, "V"),
    VC_W(NativeKeyEvent.VC_W, "W"),
    VC_X(NativeKeyEvent.VC_X, "X"),
    VC_Y(NativeKeyEvent.VC_Y, "Y"),
    VC_Z(NativeKeyEvent.VC_Z, "Z"),
    VC_OPEN_BRACKET(NativeKeyEvent.VC_OPEN_BRACKET, "["),
    VC_CLOSE_BRACKET(NativeKeyEvent.VC_CLOSE_BRACKET, "]"),
    /**
     * The Kotlin literal holds a single backslash character.
     */
    VC_BACK_SLASH(NativeKeyEvent.VC_BACK_SLASH, "\\"),
    VC_SEMICOLON(NativeKeyEvent.VC_SEMICOLON, ";"),
    VC_QUOTE(NativeKeyEvent.VC_QUOTE, "'"),
    VC_ENTER(NativeKeyEvent.VC_ENTER, "Enter"),
    VC_COMMA(NativeKeyEvent.VC_COMMA, ","),
    VC_PERIOD(NativeKeyEvent.VC_PERIOD, "."),
    VC_SLASH(NativeKeyEvent.VC_SLASH, "/"),
    VC_SPACE(NativeKeyEvent.VC_SPACE, "Space"),
    VC_PRINTSCREEN(NativeKeyEvent.VC_PRINTSCREEN, "PrintScreen"),
    VC_SCROLL_LOCK(NativeKeyEvent.VC_SCROLL_LOCK, "ScrollLock"),
    VC_PAUSE(NativeKeyEvent.VC_PAUSE, "Pause"),
    VC_INSERT(NativeKeyEvent.VC_INSERT, "Insert"),
    VC_DELETE(NativeKeyEvent.VC_DELETE, "Delete"),
    VC_HOME(NativeKeyEvent.VC_HOME, "Home"),
    VC_END(NativeKeyEvent.VC_END, "End"),
    VC_PAGE_UP(NativeKeyEvent.VC_PAGE_UP, "PageUp"),
    VC_PAGE_DOWN(NativeKeyEvent.VC_PAGE_DOWN, "PageDown"),
    /**
     * Arrow keys use direction words as aliases.
     */
    VC_UP(NativeKeyEvent.VC_UP, "Up"),
    VC_LEFT(NativeKeyEvent.VC_LEFT, "Left"),
    VC_RIGHT(NativeKeyEvent.VC_RIGHT, "Right"),
    VC_DOWN(NativeKeyEvent.VC_DOWN, "Down"),
    /**
     * These four are the entries gathered into the modifier set below.
     */
    VC_SHIFT(NativeKeyEvent.VC_SHIFT, "Shift"),
    VC_CONTROL(NativeKeyEvent.VC_CONTROL, "Ctrl"),
    VC_ALT(NativeKeyEvent.VC_ALT, "Alt"),
    VC_META(NativeKeyEvent.VC_META, "Meta"),
    /**
     * VC_UNDEFINED has the alias Undefined and is not a modifier.
     */
    VC_UNDEFINED(NativeKeyEvent.VC_UNDEFINED, "Undefined");

    /**
     * Compares by numeric code, so a raw event code can be tested without looking up its constant.
     */
    fun eq(keyCode: Int): Boolean {
        return this.keyCode == keyCode
    }

    companion object {
        /**
         * Holds raw codes rather than constants, so isModifier can take an event's int directly.
         */
        private val modifiers = setOf(VC_SHIFT.keyCode, VC_CONTROL.keyCode, VC_ALT.keyCode, VC_META.keyCode)

        /**
         * False for every other code, including codes with no constant here.
         */
        fun isModifier(keyCode: Int): Boolean {
            return modifiers.contains(keyCode)
        }
    }
}
