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
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.HotEventType

/**
 * This class provides Action Box functionality as a built-in "plugin".
 */
internal class ActionBoxActionHandler : ActionRequireArgHandler() {

    /**
     * Hot-event support is what makes an action listable in the box; getAllProps drops this
     * handler by class name so the box never lists itself.
     */
    override fun isSupportHotEventTrigger() = true

    override val argRequireMode = ActionArgMode.emptyArgMode

    /**
     * Does nothing when no action window provider is set.
     */
    override fun triggerOnHotEvent(hotEventType: HotEventType) {
        Composes.actionWindowProvider?.pinOrOpenExist("top.myrest.myflow.builtin", getActionBoxFuncPageResult())
    }

    override fun getFuncPageResults(): List<ActionKeywordFuncPageContentResult> {
        return listOf(getActionBoxFuncPageResult())
    }

    /**
     * Always returns exactly one result, whose callback opens the same function page a hot event
     * would.
     */
    override fun queryArgAction(param: ActionParam): List<ActionResult> {
        return listOf(
            ActionResult(
                "action.box",
                "top.myrest.myflow.builtin",
                100,
                highlight = AppInfo.currLanguageBundle.actionBox.getHighlight(),
                funcPageContentResult = getActionBoxFuncPageResult(),
                callbacks = AppInfo.currLanguageBundle.shared.open
                    .singleCallback(callbackMethod = ActionMethod.GOTO_FUNC_PAGE)
            )
        )
    }
}
