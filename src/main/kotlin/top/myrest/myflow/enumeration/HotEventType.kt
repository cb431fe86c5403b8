/*
 * Sources that trigger a handler, in line with the trigger maps in settings such as hotkeys, cron
 * and screen corners.
 */
package top.myrest.myflow.enumeration

/**
 * What triggered a handler outside a keyword query.
 */
enum class HotEventType {
    HOTKEY,
    CRON,
    SCREEN_CORNER,
    MOUSE_LONG_CLICK,
    KEYWORD_DOUBLE_CLICK,
    ACTION_BOX,
}
