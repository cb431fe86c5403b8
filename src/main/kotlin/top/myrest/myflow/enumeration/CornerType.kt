/*
 * Eight positions going clockwise from the top-left, alternating corners and edges.
 */
package top.myrest.myflow.enumeration

/**
 * A corner or edge of a screen or window.
 */
enum class CornerType {
    LEFT_TOP,
    TOP_LINE,
    RIGHT_TOP,
    RIGHT_SIDE,
    RIGHT_BOTTOM,
    BOTTOM_LINE,
    LEFT_BOTTOM,
    LEFT_SIDE,
}
