/*
 * Binds a long press of the middle button to a recording handler. It holds the button well past
 * the minimum duration with no user signed in and checks that the handler is never fired.
 */
package top.myrest.myflow.event

import com.github.kwhat.jnativehook.mouse.NativeMouseEvent
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import top.myrest.myflow.AppInfo
import top.myrest.myflow.account.UserInfos
import top.myrest.myflow.enumeration.MouseButton

class MouseLongClickEventDetectorTest {

    @Test
    fun `a long press of a bound button reaches nothing without a licence or trial`() {
        val handler = HotEventTestHandler()
        HotEventTestHandler.register("test.longclick", "test.LongClickHandler", handler)
        AppInfo.runtimeProps.mouseLongClickTriggers = linkedMapOf(MouseButton.MIDDLE to "test.LongClickHandler")
        // The minimum hold is 100 ms, and the press below lasts about 300 ms.
        AppInfo.runtimeProps.mouseLongClickMinDuration = 100
        MouseLongClickEventDetector.listen()

        assertNull(UserInfos.userInfoRef.get())
        // press, hold past the minimum duration, release
        EventBus.post(NativeMousePressedEvent(10, 10, NativeMouseEvent.BUTTON3))
        Thread.sleep(300)
        EventBus.post(NativeMouseReleasedEvent())

        assertTrue(handler.events.isEmpty())
        MouseLongClickEventDetector.unlisten()
    }
}
