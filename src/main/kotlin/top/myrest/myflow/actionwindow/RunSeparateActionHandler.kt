/*
 * Takes no arguments and reacts to a hot event only while the action window is visible, moving the
 * current keyword pin into a SeparateWindow. The companion holds two settings, and each assignment
 * writes them back to runtimeProps. runInSeparate ignores main-scene pins. Otherwise, on the Swing
 * thread, it opens the window with the pin's cached function page and the action window's size. It
 * then pins the result of pin.unpin() in the main window, empties the new window's list, and hides
 * the main window unless the new window is globally pinned.
 */
package top.myrest.myflow.actionwindow

import javax.swing.SwingUtilities

import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionRequireArgHandler
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.Composes
import top.myrest.myflow.component.SettingsContent
import top.myrest.myflow.enumeration.ActionArgMode
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.enumeration.ActionWindowHideWay
import top.myrest.myflow.enumeration.HotEventType

class RunSeparateActionHandler : ActionRequireArgHandler() {
    override val argRequireMode: Pair<ActionArgMode, List<ActionArgType>> = ActionArgMode.emptyArgMode

    override val isSupportHotEventTrigger = true

    override fun triggerOnHotEvent(hotEventType: HotEventType) {
        if (AppInfo.actionWindow.isVisible) {
            runInSeparate(actionKeywordPin)
        }
    }

    override fun queryArgAction(param: ActionParam): List<ActionResult> {
        // The empty argument mode leaves nothing to query, so no results are returned.
        return listOf()
    }

    override val customizeSettingContent: SettingsContent get() = SeparateWindowSettingContent()

    companion object {
        private const val ALWAYS_RUN_SEPARATE_KEY = "top.myrest.myflow.builtin.AlwaysRunSeparate"
        private const val SEPARATE_PIN_KEY = "top.myrest.myflow.builtin.SeparatePinKeywords"

        // Read from runtimeProps once, when the companion initialises, defaulting to false; the
        // setter keeps the field and paramMap in step.
        var alwaysRunSeparate: Boolean = AppInfo.runtimeProps.getParam(ALWAYS_RUN_SEPARATE_KEY, false)
            set(value) {
                field = value
                AppInfo.runtimeProps.paramMap[ALWAYS_RUN_SEPARATE_KEY] = value
            }

        @Suppress("UNCHECKED_CAST")
        var separateKeywords: List<String> = AppInfo.runtimeProps.getParam(SEPARATE_PIN_KEY, mutableListOf<String>())
            set(value) {
                field = value
                AppInfo.runtimeProps.paramMap[SEPARATE_PIN_KEY] = value
            }

        fun runInSeparate(pin: ActionKeywordPin) {
            if (pin.scene.isMain()) {
                return
            }
            SwingUtilities.invokeLater {
                SeparateWindow(
                    pin,
                    funcPageCache[pin.pinId],
                    AppInfo.actionWindow.width,
                    AppInfo.actionWindow.height
                ).apply {
                    // Runs only after the separate window has been constructed with the original
                    // pin.
                    Composes.actionWindowProvider?.pinActionKeyword(pin.unpin())
                    updateList(listOf())
                    // Reads the new window's own globalPinState, not a setting of the main window.
                    if (!globalPinState.get()) {
                        AppInfo.actionWindow.hideWindow(ActionWindowHideWay.HOT_EVENT)
                    }
                }
            }
        }
    }
}
