/*
 * Builds the log-out action: logoff on Windows, and on macOS a raw Apple event sent to loginwindow
 * through osascript. queryArgAction is the single source of the result and ignores its parameter.
 * triggerOnHotEvent reuses it with an empty parameter and marks the event to close the window.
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

class LogoutComputerActionHandler : ActionRequireArgHandler() {

    /**
     * No argument is needed, which matches queryArgAction never reading param.
     */
    override val argRequireMode: Pair<ActionArgMode, List<ActionArgType>> =
        ActionArgMode.emptyArgMode

    override val isSupportHotEventTrigger: Boolean
        get() = true

    override fun triggerOnHotEvent(hotEventType: HotEventType) {
        // first() throws NoSuchElementException if queryArgAction returns an empty list; the
        // hot-event type is not consulted.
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
        // The Windows command is a plain string while the macOS one is a list; the chevron event
        // code is non-ASCII text, so the source file's encoding must keep it intact.
        return platformActionResults(
            actionId = "computer.logout",
            logo = "logos/logout_computer.png",
            title = listOf(
                AppInfo.currLanguageBundle.shared.logout.highlight,
                separateByBundledLanguage,
                AppInfo.currLanguageBundle.shared.computer.plain,
            ),
            score = 100,
            winCallbacks = singleCallback(
                result = "logoff",
                actionMethod = ActionMethod.COMMANDLINE
            ),
            macCallbacks = singleCallback(
                result = arrayOf("osascript",
                    "-e",
                    "tell application \"loginwindow\" to «event aevtrlgo»").toList(),
                actionMethod = ActionMethod.COMMANDLINE
            )
        )
    }
}
