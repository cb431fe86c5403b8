/*
 * Restarts the machine: the PowerShell Restart-Computer cmdlet on Windows, and an AppleScript
 * restart request to System Events through osascript on macOS. queryArgAction builds the result
 * and ignores its parameter. triggerOnHotEvent emits that same result on the event bus with window
 * closing requested, so a hotkey restarts without any typed query.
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

class RestartComputerActionHandler : ActionRequireArgHandler() {

    /**
     * Empty argument mode: the action is offered without any typed argument.
     */
    override val argRequireMode: Pair<ActionArgMode, List<ActionArgType>> =
        ActionArgMode.emptyArgMode

    override val isSupportHotEventTrigger: Boolean
        get() = true

    override fun triggerOnHotEvent(hotEventType: HotEventType) {
        // Takes the first of queryArgAction's results; an empty list would make first() throw. The
        // hotEventType value is not used.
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
        // Score is a fixed 100, independent of the query. Restart-Computer runs with no further
        // parameters, so it targets the local machine.
        return platformActionResults(
            actionId = "computer.restart",
            logo = "logos/restart_computer.png",
            title = listOf(
                AppInfo.currLanguageBundle.shared.restart.highlight,
                separateByBundledLanguage,
                AppInfo.currLanguageBundle.shared.computer.plain,
            ),
            score = 100,
            winCallbacks = singleCallback(
                result = "Restart-Computer",
                actionMethod = ActionMethod.POWERSHELL_SINGLE_COMMAND
            ),
            macCallbacks = singleCallback(
                result = arrayOf("osascript",
                    "-e",
                    "tell application \"System Events\" to restart").toList(),
                actionMethod = ActionMethod.COMMANDLINE
            )
        )
    }
}
