/*
 * Powers off the machine: the Stop-Computer cmdlet through PowerShell on Windows, and an
 * AppleScript shut down request to System Events on macOS. queryArgAction builds the one platform
 * result and ignores its parameter. triggerOnHotEvent passes that result to the event bus, flagged
 * as a hot-event execution that closes the window.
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

class ShutdownComputerActionHandler : ActionRequireArgHandler() {

    /**
     * Always true; triggerOnHotEvent below supplies the hot-event behaviour.
     */
    override val isSupportHotEventTrigger: Boolean
        get() = true

    override val argRequireMode: Pair<ActionArgMode, List<ActionArgType>> =
        ActionArgMode.emptyArgMode

    override fun triggerOnHotEvent(hotEventType: HotEventType) {
        // Relies on queryArgAction returning at least one result, since first() throws on an empty
        // list.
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
        // -ComputerName localhost names the local machine explicitly; AppleScript spells the
        // command as two words, shut down, kept inside the single -e argument.
        return platformActionResults(
            actionId = "computer.shutdown",
            logo = "logos/shutdown_computer.png",
            title = listOf(
                AppInfo.currLanguageBundle.shared.shutdown.highlight,
                separateByBundledLanguage,
                AppInfo.currLanguageBundle.shared.computer.plain,
            ),
            score = 100,
            winCallbacks = singleCallback(
                result = "Stop-Computer -ComputerName localhost",
                actionMethod = ActionMethod.POWERSHELL_SINGLE_COMMAND
            ),
            macCallbacks = singleCallback(
                result = arrayOf("osascript",
                    "-e",
                    "tell application \"System Events\" to shut down").toList(),
                actionMethod = ActionMethod.COMMANDLINE,
            )
        )
    }
}
