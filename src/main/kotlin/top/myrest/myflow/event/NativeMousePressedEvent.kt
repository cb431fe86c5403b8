/*
 * point builds a fresh Point on each read; button is a raw code that MouseButton.ofButton
 * resolves.
 */
package top.myrest.myflow.event

import java.awt.Point

class NativeMousePressedEvent(val x: Int, val y: Int, val button: Int) : AppEvent {
    val point: Point
        get() = Point(x, y)
}
