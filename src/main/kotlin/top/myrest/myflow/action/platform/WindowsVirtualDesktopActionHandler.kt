/*
 * Opens the Windows Task View by simulating the Windows+Tab shortcut through
 * Screens.keyAndRestore. One private helper serves both the hot-event trigger and the callback of
 * the single result that queryArgAction returns, so a hot key and a chosen result behave alike.
 */
package top.myrest.myflow.action.platform

import java.awt.event.KeyEvent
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
import top.myrest.myflow.enumeration.HotEventType
import top.myrest.myflow.util.Screens

class WindowsVirtualDesktopActionHandler : ActionRequireArgHandler() {
    override val argRequireMode: Pair<ActionArgMode, List<ActionArgType>> = ActionArgMode.emptyArgMode


    override val isSupportHotEventTrigger: Boolean get() {
        return true
    }

    override fun triggerOnHotEvent(hotEventType: HotEventType) {
        triggerWinVirtualDesk();
    }

    private fun triggerWinVirtualDesk() {
        // The key codes are passed in one array, Windows first and then Tab, matching the order of
        // the shortcut.
        Screens.keyAndRestore(key = intArrayOf(KeyEvent.VK_WINDOWS, KeyEvent.VK_TAB))
    }

    override fun queryArgAction(param: ActionParam): List<ActionResult> {
        // param is never read. Here the verb is plain and the noun is highlighted, the reverse of
        // the sleep-displays title.
        val title = listOf(
            AppInfo.currLanguageBundle.shared.open.getPlain(),
            separateByBundledLanguage,
            AppInfo.currLanguageBundle.shared.taskViewer.getHighlight()
        )

        // This callback runs Kotlin code in-process rather than naming a command or script to
        // launch.
        val winCallbacks = singleCallback(
            actionCallback = {
                triggerWinVirtualDesk()
            }
        )

        // Only winCallbacks is given, so no macOS callback is registered for this result.
        return platformActionResults(
            actionId = "desktop.task-view",
            logo = "logos/virtual_desktop.png",
            title = title,
            score = 100,
            winCallbacks = winCallbacks
        )
    }
}
