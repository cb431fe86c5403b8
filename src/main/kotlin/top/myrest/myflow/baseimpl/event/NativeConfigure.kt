package top.myrest.myflow.baseimpl.event

import com.github.kwhat.jnativehook.GlobalScreen
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent
import com.github.kwhat.jnativehook.keyboard.NativeKeyListener
import com.github.kwhat.jnativehook.mouse.NativeMouseEvent
import com.github.kwhat.jnativehook.mouse.NativeMouseInputListener
import com.github.kwhat.jnativehook.mouse.NativeMouseWheelEvent
import com.github.kwhat.jnativehook.mouse.NativeMouseWheelListener
import java.awt.GraphicsEnvironment
import org.slf4j.LoggerFactory
import top.myrest.myflow.component.Composes
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.NativeKeyPressedEvent
import top.myrest.myflow.event.NativeKeyReleasedEvent
import top.myrest.myflow.event.NativeMouseDraggedEvent
import top.myrest.myflow.event.NativeMouseMovedEvent
import top.myrest.myflow.event.NativeMousePressedEvent
import top.myrest.myflow.event.NativeMouseReleasedEvent

/**
 * Registers the global keyboard and mouse hook when created and passes its events on to
 * [EventBus]. Without a usable native hook (no display, unsupported system) the failure is logged
 * and no native events are sent.
 */
open class NativeConfigure {

    private val log = LoggerFactory.getLogger(NativeConfigure::class.java)

    init {
        // Without a display the native library cannot hook anything, and once loaded it makes the
        // process fail when it exits, so it is not loaded at all.
        if (GraphicsEnvironment.isHeadless()) {
            log.warn("no display, mouse/keyboard native hook not registered")
        } else try {
            GlobalScreen.registerNativeHook()
            GlobalScreen.addNativeKeyListener(AppNativeKeyListener())
            val mouseListener = getMouseListener()
            GlobalScreen.addNativeMouseListener(mouseListener)
            GlobalScreen.addNativeMouseMotionListener(mouseListener)
            GlobalScreen.addNativeMouseWheelListener(mouseListener)
            log.info("register mouse/keyboard native hook")
        } catch (e: Throwable) {
            log.error("register mouse/keyboard native hook failed", e)
        }
    }

    open fun getMouseListener(): AppNativeMouseListener = AppNativeMouseListener()

    private class AppNativeKeyListener : NativeKeyListener {
        override fun nativeKeyPressed(e: NativeKeyEvent) {
            EventBus.emit(NativeKeyPressedEvent(e.keyCode, e.modifiers, inApp()))
        }

        override fun nativeKeyReleased(e: NativeKeyEvent) {
            EventBus.emit(NativeKeyReleasedEvent(e.keyCode, e.modifiers, inApp()))
        }

        private fun inApp(): Boolean = Composes.actionWindowProvider?.hasFocus() == true
    }

    open class AppNativeMouseListener : NativeMouseInputListener, NativeMouseWheelListener {
        override fun nativeMousePressed(e: NativeMouseEvent) {
            EventBus.emit(NativeMousePressedEvent(e.x, e.y, e.button))
        }

        override fun nativeMouseReleased(e: NativeMouseEvent) {
            EventBus.emit(NativeMouseReleasedEvent())
        }

        override fun nativeMouseMoved(e: NativeMouseEvent) {
            EventBus.emit(NativeMouseMovedEvent(e.x, e.y))
        }

        override fun nativeMouseDragged(e: NativeMouseEvent) {
            EventBus.emit(NativeMouseDraggedEvent())
        }

        override fun nativeMouseWheelMoved(e: NativeMouseWheelEvent) {
            EventBus.emit(top.myrest.myflow.event.NativeMouseWheelEvent())
        }
    }
}
