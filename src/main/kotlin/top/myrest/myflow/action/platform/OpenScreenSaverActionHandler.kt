/*
 * Starts the system screen saver with the OPEN_FILE method: the scrnsave.scr program under the
 * Windows system drive, or the ScreenSaverEngine app bundle on macOS. The same result serves the
 * query list and, through triggerOnHotEvent, hot events, which also request that the window close.
 */
package top.myrest.myflow.action.platform

import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionRequireArgHandler
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.highlight
import top.myrest.myflow.action.platformActionResults
import top.myrest.myflow.action.plain
import top.myrest.myflow.action.separateByBundledLanguage
import top.myrest.myflow.action.singleCallback
import top.myrest.myflow.enumeration.ActionArgMode
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.HotEventType
import top.myrest.myflow.event.ActionResultShouldExecuteEvent
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.util.Platforms

class OpenScreenSaverActionHandler : ActionRequireArgHandler() {

    override val argRequireMode: Pair<ActionArgMode, List<ActionArgType>> =
        ActionArgMode.emptyArgMode

    override val isSupportHotEventTrigger: Boolean
        get() = true

    override fun triggerOnHotEvent(hotEventType: HotEventType) {
        // queryArgAction must return at least one result or first() throws; the event type is
        // ignored.
        EventBus.emit(
            ActionResultShouldExecuteEvent(
                null,
                result = queryArgAction(ActionParam.emptyParam).first(),
                shouldCloseWindow = true,
                fromHotEvent = true,
            )
        )
    }

    override fun queryArgAction(param: ActionParam): List<ActionResult> {
        // The highlighted word is the screen saver, not the verb. windowsSystemDiskName is
        // followed by a colon, so a drive letter C yields C:\Windows\System32\scrnsave.scr; the
        // doubled backslashes are Kotlin escapes for single ones.
        return platformActionResults(
            actionId = "screen.saver",
            logo = "logos/screensaver.png",
            title = listOf(
                AppInfo.currLanguageBundle.shared.open.plain,
                separateByBundledLanguage,
                AppInfo.currLanguageBundle.shared.screenSaver.highlight,
            ),
            score = 100,
            winCallbacks = singleCallback(
                result = "${Platforms.windowsSystemDiskName}:\\Windows\\System32\\scrnsave.scr",
                actionMethod = ActionMethod.OPEN_FILE,
            ),
            macCallbacks = singleCallback(
                result = "/System/Library/CoreServices/ScreenSaverEngine.app",
                actionMethod = ActionMethod.OPEN_FILE,
            )
        )
    }
}
