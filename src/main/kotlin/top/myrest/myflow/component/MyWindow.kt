/*
 * Contract for a window that reports and takes focus, attaches and detaches AttachedWindow
 * instances, and returns its range as a RectangleRange.
 */
package top.myrest.myflow.component

import top.myrest.myflow.util.RectangleRange

/**
 * A launcher window that other windows can be attached to.
 */
interface MyWindow {

    fun hasFocused(): Boolean

    fun requestFocus()

    fun attachWindow(window: AttachedWindow)

    fun detachWindow(window: AttachedWindow)

    fun getRange(): RectangleRange
}
