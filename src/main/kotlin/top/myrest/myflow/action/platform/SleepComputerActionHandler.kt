/*
 * Puts the machine to sleep: rundll32 calling into powrprof.dll on Windows, or an AppleScript
 * sleep request to Finder through osascript on macOS. Both paths share queryArgAction, which
 * ignores its parameter. triggerOnHotEvent emits its first element with window closing requested,
 * so the hotkey and the query list run the same command.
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

class SleepComputerActionHandler : ActionRequireArgHandler() {

    /**
     * No argument is required; param is never read, so every query yields the same action.
     */
    override val argRequireMode: Pair<ActionArgMode, List<ActionArgType>> =
        ActionArgMode.emptyArgMode

    override val isSupportHotEventTrigger: Boolean
        get() = true

    override fun triggerOnHotEvent(hotEventType: HotEventType) {
        // first() throws if the result list is empty; hotEventType is not consulted, so any hot
        // event sleeps the machine.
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
        // The Windows command is four list elements in the order written, the second ending in a
        // comma; the macOS command is osascript with one -e script.
        return platformActionResults(
            actionId = "computer.sleep",
            logo = "logos/sleep_computer.png",
            title = listOf(
                AppInfo.currLanguageBundle.shared.sleep.highlight,
                separateByBundledLanguage,
                AppInfo.currLanguageBundle.shared.computer.plain,
            ),
            score = 100,
            winCallbacks = singleCallback(
                result = arrayOf("rundll32.exe",
                    "powrprof.dll,",
                    "SetSuspendState",
                    "Sleep").toList(),
                actionMethod = ActionMethod.COMMANDLINE
            ),
            macCallbacks = singleCallback(
                result = arrayOf("osascript",
                    "-e",
                    "tell application \"Finder\" to sleep").toList(),
                actionMethod = ActionMethod.COMMANDLINE
            )
        )
    }
}
