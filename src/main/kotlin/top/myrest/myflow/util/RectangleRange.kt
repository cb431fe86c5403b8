/*
 * A rectangle given by its corners, with helpers to test points, to shift corners and to build one
 * from a window's bounds.
 */
package top.myrest.myflow.util

import java.awt.Point
import java.awt.Rectangle
import java.awt.Window

/**
 * A rectangle given by its start (inclusive) and end corners.
 */
class RectangleRange(val startX: Int, val startY: Int, val endX: Int, val endY: Int) :
    Rectangle(startX, startY, endX - startX, endY - startY) {

    /**
     * Computed from the fixed corners, not from the inherited width field.
     */
    val rWidth: Int
        get() = endX - startX

    val rHeight: Int
        get() = endY - startY

    fun isInRange(point: Point): Boolean {
        // Uses Rectangle.contains, so the end edges are outside: a point with x equal to endX is
        // not in range.
        return contains(point)
    }

    /**
     * A copy with each corner moved by the given amounts.
     */
    fun offset(startX: Int = 0, startY: Int = 0, endX: Int = 0, endY: Int = 0): RectangleRange {
        // Example: offset(endX = -10) on 0,0 to 100,50 gives 0,0 to 90,50.
        return RectangleRange(this.startX + startX, this.startY + startY, this.endX + endX, this.endY + endY)
    }
}

/**
 * The window's bounds on screen.
 */
fun Window.toRange(): RectangleRange {
    return RectangleRange(x, y, x + width, y + height)
}
