/*
 * Starts a screen capture either from a hot event or from the single result offered in the action
 * list. Both paths call captureScreenshot, which only emits a ShouldCaptureScreenShotEvent on the
 * EventBus. The actual capture is left to whatever listens for that event, which is told whether
 * to hide the action window based on whether the window is pinned.
 */
package top.myrest.myflow.action.my

import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionRequireArgHandler
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.highlight
import top.myrest.myflow.action.singleCallback
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.ActionArgMode
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.enumeration.HotEventType
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.ShouldCaptureScreenShotEvent

/**
 * 截屏行为处理
 */
internal class ScreenShotActionHandler : ActionRequireArgHandler() {
    /**
     * Needs no arguments.
     */
    override val argRequireMode = ActionArgMode.emptyArgMode

    override val isSupportHotEventTrigger: Boolean get() {
        return true
    }

    /**
     * The hot event type is ignored, so every type leads to the same capture.
     */
    override fun triggerOnHotEvent(hotEventType: HotEventType) {
        captureScreenshot()
    }

    override fun queryArgAction(param: ActionParam): List<ActionResult> {
        val bundle = AppInfo.currLanguageBundle
        // The param is not read, so the same single screenshot result is returned for any input.
        return listOf(
            ActionResult(
                actionId = "screenshot",
                score = 100,
                logo = "logos/screenshot.png",
                title = listOf(bundle.shared.screenshot.highlight),
                callbacks = singleCallback(actionWindowBehavior = ActionWindowBehavior.NOTHING) {
                    // With NOTHING as the window behavior, the callback does not change the window
                    // itself, and whether it is hidden depends on the emitted event.
                    captureScreenshot()
                }
            )
        )
    }

    private fun captureScreenshot() {
        val windowProvider = Composes.actionWindowProvider
        // When there is no provider or state, the window counts as unpinned.
        val holdWindow = windowProvider?.state?.isPinned() ?: false
        // The flag is inverted: a pinned window emits hideActionWindow = false, and an unpinned window
        // emits true.
        EventBus.emit(ShouldCaptureScreenShotEvent(hideActionWindow = !holdWindow))
    }
}
