/*
 * Offers one action that empties the recycle bin on Windows with a PowerShell command, or the
 * Trash on macOS with an AppleScript run through osascript. The query path and the hot-event path
 * both go through queryArgAction, which ignores its parameter, so both yield the same result.
 */
package top.myrest.myflow.action.platform

import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionRequireArgHandler
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.highlight
import top.myrest.myflow.action.platformActionResults
import top.myrest.myflow.action.singleCallback
import top.myrest.myflow.enumeration.ActionArgMode
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.HotEventType
import top.myrest.myflow.event.ActionResultShouldExecuteEvent
import top.myrest.myflow.event.EventBus

class EmptyComputerTrashActionHandler : ActionRequireArgHandler() {

    override val isSupportHotEventTrigger: Boolean
        get() = true

    override val argRequireMode: Pair<ActionArgMode, List<ActionArgType>> =
        ActionArgMode.emptyArgMode

    /**
     * Every hotEventType leads to the same action, and first() throws if queryArgAction returns an
     * empty list; shouldCloseWindow is left at the event's default here.
     */
    override fun triggerOnHotEvent(hotEventType: HotEventType) {
        EventBus.emit(
            ActionResultShouldExecuteEvent(
                null,
                result = queryArgAction(ActionParam.emptyParam).first(),
                fromHotEvent = true,
            )
        )
    }

    override fun queryArgAction(param: ActionParam): List<ActionResult> {
        // On Windows, -Force skips the confirmation prompt of Clear-RecycleBin; on macOS the
        // AppleScript, with its embedded quotes, stays one list element after -e.
        return platformActionResults(
            actionId = "trash.empty",
            logo = "logos/empty_trash.png",
            title = listOf(
                AppInfo.currLanguageBundle.shared.emptyTrash.highlight,
            ),
            score = 100,
            winCallbacks = singleCallback(
                result = "Clear-RecycleBin -Force",
                actionMethod = ActionMethod.POWERSHELL_SINGLE_COMMAND
            ),
            macCallbacks = singleCallback(
                result = arrayOf("osascript",
                    "-e",
                    "tell application \"Finder\" to empty trash").toList(),
                actionMethod = ActionMethod.COMMANDLINE
            )
        )
    }
}
