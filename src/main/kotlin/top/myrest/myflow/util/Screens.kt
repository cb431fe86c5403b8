/*
 * Screen geometry and input helpers built on AWT: the screen under the pointer, the union of all
 * screens, robot-driven clicks and key combinations, and detection of double key presses. Geometry
 * is read fresh on every property access, so it follows display changes. Double-press detection
 * keeps one atomic record of the last press, shared by every caller.
 */
package top.myrest.myflow.util

import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.input.key.KeyEvent
import cn.hutool.core.swing.RobotUtil
import java.awt.GraphicsEnvironment
import java.awt.MouseInfo
import java.awt.Point
import java.awt.event.InputEvent
import java.util.concurrent.atomic.AtomicReference

object Screens {

    /**
     * Two presses of the same key at most this far apart make a double press.
     */
    private const val DOUBLE_PRESS_INTERVAL = 500L

    /**
     * Key code and time of the last press of a watched key, or null right after a double press.
     */
    private val lastPressed = AtomicReference<Pair<Int, Long>?>()

    /**
     * Bounds of the screen under the mouse pointer, or of the default screen.
     */
    val currScreenRange: RectangleRange
        get() {
            val env = GraphicsEnvironment.getLocalGraphicsEnvironment()
            val location = MouseInfo.getPointerInfo()?.location
            val device = env.screenDevices.firstOrNull { location != null && it.defaultConfiguration.bounds.contains(location) }
                ?: env.defaultScreenDevice
            return device.defaultConfiguration.bounds.toRange()
        }

    /**
     * The smallest rectangle holding all screens.
     */
    val screensRange: RectangleRange
        get() {
            // With one screen the result is that screen's bounds; reduce needs at least one
            // device.
            val bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
                .map { it.defaultConfiguration.bounds }
                .reduce { acc, r -> acc.union(r) }
            return bounds.toRange()
        }

    /**
     * Left-clicks at [point], then moves the pointer to [restore].
     */
    fun clickAndRestore(point: Point, restore: Point) {
        val robot = RobotUtil.getRobot()
        robot.mouseMove(point.x, point.y)
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK)
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK)
        robot.mouseMove(restore.x, restore.y)
    }

    /**
     * Presses the keys in order as one combination, then releases them in reverse order.
     */
    fun keyAndRestore(vararg key: Int) {
        val robot = RobotUtil.getRobot()
        key.forEach { robot.keyPress(it) }
        // Example: keyAndRestore(VK_CONTROL, VK_C) presses Ctrl then C, then releases C then Ctrl,
        // as a user types the shortcut.
        key.reversed().forEach { robot.keyRelease(it) }
    }

    /**
     * Whether this event is the second press of [keyCode] within a short time. A detected double
     * press starts the count over.
     */
    fun isDoublePressed(event: KeyEvent, keyCode: Int): Boolean {
        // Other keys, or events without an AWT event, return before the record is touched, so they
        // do not break a pair in progress.
        if (event.awtEventOrNull?.keyCode != keyCode) {
            return false
        }
        val now = System.currentTimeMillis()
        // getAndSet records this press and fetches the previous one in one atomic step. Example:
        // presses at 0 and 400 ms make a double press.
        val last = lastPressed.getAndSet(keyCode to now)
        if (last != null && last.first == keyCode && now - last.second <= DOUBLE_PRESS_INTERVAL) {
            // Clearing means a third quick press starts a new pair instead of completing another
            // one.
            lastPressed.set(null)
            return true
        }
        return false
    }

    private fun java.awt.Rectangle.toRange(): RectangleRange {
        return RectangleRange(x, y, x + width, y + height)
    }
}

/**
 * A new Point on each call, since Point is mutable and a shared instance could be changed by a
 * caller.
 */
fun emptyPoint(): Point {
    return Point(0, 0)
}
