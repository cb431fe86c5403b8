/*
 * Enumerates the causes for hiding the action window, for callers to compare.
 */
package top.myrest.myflow.enumeration

/**
 * Why the action window is hidden.
 */
enum class ActionWindowHideWay {
    HOT_EVENT,
    LOST_FOCUS,
    SCREENSHOT,
}
