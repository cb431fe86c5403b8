/*
 * Customises the base native-hook setup. On AppBeforeExitEvent it unregisters the jnativehook
 * global hook. It also installs a mouse listener that passes drag events to the base handling only
 * while ScreenshotDispatcher reports that it is available.
 */
package top.myrest.myflow.event

import com.github.kwhat.jnativehook.GlobalScreen
import com.github.kwhat.jnativehook.mouse.NativeMouseEvent
import org.slf4j.LoggerFactory
import top.myrest.myflow.api.screen.ScreenshotDispatcher

class NativeConfigure : top.myrest.myflow.baseimpl.event.NativeConfigure() {

    init {
        EventBus.addSimpleListener(AppBeforeExitEvent::class.java) {
            GlobalScreen.unregisterNativeHook()
            log.info("unregister mouse/keyboard native hook")
        }
    }

    private val log = LoggerFactory.getLogger(NativeConfigure::class.java)

    override fun getMouseListener(): top.myrest.myflow.baseimpl.event.NativeConfigure.AppNativeMouseListener {
        return AppNativeMouseListener()
    }

    private class AppNativeMouseListener : top.myrest.myflow.baseimpl.event.NativeConfigure.AppNativeMouseListener() {
        /**
         * The other mouse callbacks fall through to the base listener unchanged; only drags are
         * filtered.
         */
        override fun nativeMouseDragged(e: NativeMouseEvent) {
            if (ScreenshotDispatcher.available()) {
                super.nativeMouseDragged(e)
            }
        }
    }
}
