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
import top.myrest.myflow.util.FileUtils

/**
 * Offers one fixed lock-screen action. It needs no argument and can also be fired from a hot
 * event.
 */
class LockComputerActionHandler : ActionRequireArgHandler() {

    override val isSupportHotEventTrigger: Boolean
        get() = true

    override val argRequireMode: Pair<ActionArgMode, List<ActionArgType>> =
        ActionArgMode.emptyArgMode

    /**
     * Executes the first query result directly and asks for the window to close. first() throws if
     * queryArgAction returns an empty list.
     */
    override fun triggerOnHotEvent(hotEventType: HotEventType) {
        EventBus.emit(
            ActionResultShouldExecuteEvent(
                null,
                result = queryArgAction(ActionParam.emptyParam).first(),
                shouldCloseWindow = true,
                fromHotEvent = true,
            )
        )
    }

    // The script is copied once out of the app archive to a file, whose path goes to python as one
    // argument.
    private val macPythonScript by lazy {
        FileUtils.copyResourceToTemp("scripts/macos/lock_screen.py")?.let { listOf(it.path) }
    }

    /**
     * rundll32 needs the DLL and its entry point joined by a comma with no space. On macOS the
     * script is copied out of the classpath and its path is null when the resource is not found.
     */
    override fun queryArgAction(param: ActionParam): List<ActionResult> {
        return platformActionResults(
            actionId = "computer.lock",
            logo = "logos/lock_computer.png",
            title = listOf(
                AppInfo.currLanguageBundle.shared.lock.highlight,
                separateByBundledLanguage,
                AppInfo.currLanguageBundle.shared.computer.plain,
            ),
            score = 100,
            winCallbacks = singleCallback(
                result = arrayOf("rundll32.exe",
                    "user32.dll,LockWorkStation").toList(),
                actionMethod = ActionMethod.COMMANDLINE
            ),
            macCallbacks = singleCallback(
                result = macPythonScript,
                actionMethod = ActionMethod.PYTHON_SCRIPT,
            )
        )
    }
}
