/*
 * Exposes the built-in Action Box page both as a search result and as a hot-event target. Every
 * path builds its page content through getActionBoxFuncPageResult, so the query result,
 * funcPageResults and the hot-event window all show the same page. The plugin id
 * top.myrest.myflow.builtin is written out in both triggerOnHotEvent and the ActionResult, so a
 * change must update both places.
 */
package top.myrest.myflow.actionwindow

import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionKeywordFuncPageContentResult
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionRequireArgHandler
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.getHighlight
import top.myrest.myflow.action.singleCallback
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.ActionArgMode
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.enumeration.HotEventType

class ActionBoxActionHandler : ActionRequireArgHandler() {
    override val argRequireMode: Pair<ActionArgMode, List<ActionArgType>> = ActionArgMode.emptyArgMode

    override val isSupportHotEventTrigger = true

    override fun triggerOnHotEvent(hotEventType: HotEventType) {
        // 直接进入到Action Box页面
        Composes.actionWindowProvider?.pinOrOpenExist(
            "top.myrest.myflow.builtin",
            getActionBoxFuncPageResult()
        )
    }

    /**
     * Because this is a getter, each read builds a fresh page result instead of caching one.
     */
    override val funcPageResults: List<ActionKeywordFuncPageContentResult> get() {
        return listOf(getActionBoxFuncPageResult())
    }

    override fun queryArgAction(param: ActionParam): List<ActionResult> {
        val title = listOf(
            AppInfo.currLanguageBundle.actionBox.getHighlight(),
        )

        val funcPageContent = getActionBoxFuncPageResult()
        // The callback carries no page of its own; the page to open travels in the ActionResult's
        // result field below.
        val callbacks = singleCallback(actionMethod = ActionMethod.GOTO_FUNC_PAGE, actionWindowBehavior = ActionWindowBehavior.NOTHING)


        // The result is built directly rather than through platformActionResults, so one result
        // with the same callbacks is returned regardless of platform.
        return listOf(
            ActionResult(
                actionId = "action.box",
                pluginId = "top.myrest.myflow.builtin",
                score = 100,
                title = title,
                result = funcPageContent,
                callbacks = callbacks
            )
        )
    }
}
