/*
 * Offers one "sleep displays" action whose per-platform callbacks put the screens to sleep. On
 * macOS the callback runs pmset displaysleepnow on the command line, and on Windows it runs a
 * bundled Python script. queryArgAction builds the localized title and both callbacks and hands
 * them to platformActionResults. triggerOnHotEvent reuses that same list, so a hot key and a typed
 * query run the same action. The Windows script path is resolved lazily, once, and shared by every
 * later query.
 */
package top.myrest.myflow.action.platform

import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionRequireArgHandler
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.getHighlight
import top.myrest.myflow.action.getPlain
import top.myrest.myflow.action.platformActionResults
import top.myrest.myflow.action.separateByBundledLanguage
import top.myrest.myflow.action.singleCallback
import top.myrest.myflow.enumeration.ActionArgMode
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.HotEventType
import top.myrest.myflow.event.ActionResultShouldExecuteEvent
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.util.FileUtils

class SleepComputerDisplaysActionHandler : ActionRequireArgHandler() {
    /**
     * queryArgAction never reads param, so it returns the same results for any input.
     */
    override val argRequireMode: Pair<ActionArgMode, List<ActionArgType>> = ActionArgMode.emptyArgMode

    override val isSupportHotEventTrigger: Boolean get() {
        return true
    }

    override fun triggerOnHotEvent(hotEventType: HotEventType) {
        // 热事件触发时直接执行第一个结果
        val result = queryArgAction(ActionParam.emptyParam).first()
        // The result is not run here; it is emitted as an event flagged as coming from a hot
        // event.
        EventBus.emit(
            ActionResultShouldExecuteEvent(
                null,
                result = result,
                fromHotEvent = true,
                shouldCloseWindow = true
            )
        )
    }

    // The script may sit inside the app archive, so it is copied once to a file in the temp dir,
    // whose path goes to python as one argument. If the script resource is missing, the path is
    // null.
    private val windowsPythonScriptPath by lazy {
        FileUtils.copyResourceToTemp("scripts/windows/sleep_display.py")?.path
    }

    override fun queryArgAction(param: ActionParam): List<ActionResult> {
        // The title has three parts: the highlighted "sleep" text, the language's separator, then
        // the plain "displays" text.
        val title = listOf(
            AppInfo.currLanguageBundle.shared.sleep.getHighlight(),
            separateByBundledLanguage,
            AppInfo.currLanguageBundle.shared.displays.getPlain()
        )

        val macCallbacks = singleCallback(
            result = listOf("pmset", "displaysleepnow"),
            actionMethod = ActionMethod.COMMANDLINE
        )

        val winCallbacks = singleCallback(
            result = windowsPythonScriptPath?.let { listOf(it) },
            actionMethod = ActionMethod.PYTHON_SCRIPT
        )

        return platformActionResults(
            actionId = "computer.display.sleep",
            logo = "logos/sleep_display.png",
            title = title,
            score = 100,
            winCallbacks = winCallbacks,
            macCallbacks = macCallbacks
        )
    }
}
