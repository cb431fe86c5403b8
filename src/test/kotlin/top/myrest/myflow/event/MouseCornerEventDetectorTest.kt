/*
 * Binds every screen corner to a recording handler. It moves the mouse into the top-left corner,
 * out to the middle and back, with no user signed in. It checks that the handler is never fired,
 * then unlistens the detector.
 */
package top.myrest.myflow.event

import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import top.myrest.myflow.AppInfo
import top.myrest.myflow.account.UserInfos
import top.myrest.myflow.enumeration.CornerType

class MouseCornerEventDetectorTest {

    @Test
    fun `a bound screen corner reaches nothing without a licence or trial`() {
        val handler = HotEventTestHandler()
        HotEventTestHandler.register("test.corner", "test.CornerHandler", handler)
        // Every CornerType is bound, so a move into any corner would count.
        AppInfo.runtimeProps.cornerTriggers = linkedMapOf(*CornerType.values().map { it to "test.CornerHandler" }.toTypedArray())
        MouseCornerEventDetector.listen()

        assertNull(UserInfos.userInfoRef.get())
        // the top-left corner, the middle, and the top-left corner again
        EventBus.post(NativeMouseMovedEvent(0, 0))
        EventBus.post(NativeMouseMovedEvent(300, 300))
        EventBus.post(NativeMouseMovedEvent(0, 0))

        assertTrue(handler.events.isEmpty())
        MouseCornerEventDetector.unlisten()
    }
}
