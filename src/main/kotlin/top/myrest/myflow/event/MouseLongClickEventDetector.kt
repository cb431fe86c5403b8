/*
 * Detects a long press of a mouse button and runs the plugin action mapped to that button with
 * MOUSE_LONG_CLICK. A press is stored in srcEvent, and the handling thread then polls every 100
 * ms. A release, seen by the inner listener, clears srcEvent and ends the wait. A pointer move or
 * a non-matching second press also ends it. listen and unlisten register both listeners together,
 * so releases are observed whenever presses are.
 */
package top.myrest.myflow.event

import cn.hutool.core.thread.ThreadUtil
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import top.myrest.myflow.AppInfo
import top.myrest.myflow.account.UserInfos
import top.myrest.myflow.enumeration.HotEventType
import top.myrest.myflow.enumeration.MouseButton
import top.myrest.myflow.plugin.Plugins
import java.awt.MouseInfo
import java.util.concurrent.atomic.AtomicReference

object MouseLongClickEventDetector : BaseEventListener<NativeMousePressedEvent>(NativeMousePressedEvent::class.java) {

    /**
     * Holds the press being timed, or null when there is none. Both the press handler and the
     * release handler write it.
     */
    private val srcEvent: AtomicReference<NativeMousePressedEvent?> = AtomicReference(null)

    override fun listen() {
        super.listen()
        mouseReleasedListener.listen()
    }

    override fun unlisten() {
        super.unlisten()
        mouseReleasedListener.unlisten()
    }

    private val mouseReleasedListener =
        object : BaseEventListener<NativeMouseReleasedEvent>(NativeMouseReleasedEvent::class.java) {
            override fun onEvent(detail: EventExtraDetail, event: NativeMouseReleasedEvent) {
                srcEvent.set(null)
            }
        }

    override fun onEvent(detail: EventExtraDetail, event: NativeMousePressedEvent) {
        if (!UserInfos.isActivated()) {
            log.info("your license is expired")
            return
        }
        val src = srcEvent.get()
        if (src == null) {
            srcEvent.set(event)
        } else if (src.button != event.button || src.x != event.x || src.y != event.y) {
            srcEvent.set(null)
            return
        }

        try {
            var keepTime = 0
            val srcLoc = MouseInfo.getPointerInfo().location
            while (true) {
                ThreadUtil.sleep(100L)
                srcEvent.get() ?: return
                if (MouseInfo.getPointerInfo().location != srcLoc) {
                    return
                }
                keepTime += 100
                // The test is strict greater-than, so with a 500 ms minimum the loop breaks only
                // at keepTime 600, after six sleeps.
                if (keepTime > AppInfo.runtimeProps.mouseLongClickMinDuration) {
                    break
                }
            }

            val button = MouseButton.ofButton(event.button) ?: return
            val handlerName = AppInfo.runtimeProps.mouseLongClickTriggers[button] ?: return
            val actionHandler = Plugins.getActionHandler(handlerName) ?: return
            log.info("trigger mouse long lick: {} {}", button, handlerName)
            Plugins.runWithLoader(Plugins.getInfo(actionHandler.pluginId)) {
                actionHandler.handler.triggerOnHotEvent(HotEventType.MOUSE_LONG_CLICK)
            }
        } finally {
            // Cleared on every exit path, so the next press starts fresh.
            srcEvent.set(null)
        }
    }

    private val log: Logger = LoggerFactory.getLogger(MouseLongClickEventDetector::class.java)


}
