/*
 * Action handler that takes no arguments and always answers with one result, which opens the
 * settings function page. The same page object is also exposed through funcPageResults, so the
 * page can be reached either from the result or as the handler's own page.
 */
package top.myrest.myflow.baseimpl.setting

import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionKeywordFuncPageContentResult
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionRequireArgHandler
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.getHighlight
import top.myrest.myflow.action.singleCallback
import top.myrest.myflow.enumeration.ActionArgMode
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.ActionWindowBehavior

/**
 * Opens the settings function page: its one result goes to the page, which is also offered as the
 * handler's function page.
 */
class SettingsActionHandler : ActionRequireArgHandler() {

    /**
     * An empty argument mode: the query text is never parsed into arguments.
     */
    override val argRequireMode: Pair<ActionArgMode, List<ActionArgType>> = ActionArgMode.emptyArgMode

    override val funcPageResults: List<ActionKeywordFuncPageContentResult>
        get() = listOf(settingsFuncPage)

    /**
     * Ignores param and always returns the same single entry with score 100. Choosing it goes to
     * the function page without hiding the window or showing a notification.
     */
    override fun queryArgAction(param: ActionParam): List<ActionResult> {
        return listOf(
            ActionResult(
                actionId = "app.settings",
                pluginId = "top.myrest.myflow.builtin",
                score = 100,
                logo = SETTINGS_LOGO,
                title = listOf(AppInfo.currLanguageBundle.shared.settings.getHighlight()),
                result = settingsFuncPage,
                callbacks = singleCallback(
                    actionMethod = ActionMethod.GOTO_FUNC_PAGE,
                    actionWindowBehavior = ActionWindowBehavior.NOTHING,
                    showNotify = false,
                ),
            )
        )
    }

    /**
     * The page is built once per class load and shared by every handler instance and every query
     * result.
     */
    private companion object {
        const val SETTINGS_LOGO = "logos/settings.png"

        /**
         * 600 is the page height given to the function page. The action text field is hidden while
         * the page is shown.
         */
        val settingsFuncPage = ActionKeywordFuncPageContentResult(
            logo = SETTINGS_LOGO,
            height = 600,
            nameBundleId = "shared.settings",
            pinName = "settings",
            hideActionTextField = true,
            content = { SettingsPage() },
        )
    }
}
