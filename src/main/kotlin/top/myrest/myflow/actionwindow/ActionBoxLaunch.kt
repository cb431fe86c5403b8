package top.myrest.myflow.actionwindow

import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.ActionWindow
import top.myrest.myflow.enumeration.ActionWindowHideWay
import top.myrest.myflow.plugin.ParsedPluginInfo
import top.myrest.myflow.plugin.Plugins

/**
 * Runs the action of this plugin that has [keyword] as a keyword, as its hot event.
 */
internal fun ParsedPluginInfo.launchApp(keyword: String, args: List<Any?>) {
    val action = specification.actions.firstOrNull { it.userKeywords.contains(keyword) } ?: return
    Plugins.getActionHandler(action.handler)?.let { handlerPair ->
        Plugins.runWithLoader(this, TriggerHotEvent(handlerPair))
    }
}

/**
 * The app's own, built-in plugin.
 */
internal object MyFlowPlugin {

    const val ID = "top.myrest.myflow.builtin"

    fun launchApp(keyword: String) {
        Plugins.getInfo(ID)?.launchApp(keyword, listOf())
    }
}

/**
 * The window the Action Box is shown in.
 */
internal val ActionBoxProps.actionWindow: ActionWindow
    get() = AppInfo.actionWindow

/**
 * Closes the action window.
 */
internal fun ActionWindow.destroy() {
    hideWindow(ActionWindowHideWay.HOT_EVENT)
}
