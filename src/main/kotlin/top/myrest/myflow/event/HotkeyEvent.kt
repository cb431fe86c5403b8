package top.myrest.myflow.event

/**
 * Sent for each key combination pressed.
 *
 * @param inApp whether the action window had focus
 */
class HotkeyEvent(val hotkey: Hotkey, val inApp: Boolean) : AppEvent
