package top.myrest.myflow.file.rename

import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionKeywordFuncPageContentResult
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionRequireArgHandler
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.highlight
import top.myrest.myflow.action.plain
import top.myrest.myflow.action.separateByBundledLanguage
import top.myrest.myflow.action.singleCallback
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.ActionArgMode
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.HotEventType

/**
 * 文件重命名操作处理器
 */
class FileRenameActionHandler : ActionRequireArgHandler() {

    /**
     * Needs no argument, so the same single result is offered whatever the query holds.
     */
    override val argRequireMode: Pair<ActionArgMode, List<ActionArgType>> = ActionArgMode.emptyArgMode

    /**
     * Rebuilt on every read but always wraps the same page object that the hot event and the query
     * result open.
     */
    override val funcPageResults: List<ActionKeywordFuncPageContentResult> get() = listOf(renameFuncPageResult)

    override fun isSupportHotEventTrigger() = true

    override fun triggerOnHotEvent(hotEventType: HotEventType) {
        // Does nothing while no action window provider is set; the plugin id must match the one in
        // queryArgAction.
        Composes.actionWindowProvider?.pinOrOpenExist("top.myrest.myflow.builtin", renameFuncPageResult)
    }

    /**
     * Title parts are read from the current language bundle on each call, so a language switch
     * shows on the next query.
     */
    override fun queryArgAction(param: ActionParam): List<ActionResult> {
        return listOf(
            ActionResult(
                "rename.file",
                "top.myrest.myflow.builtin",
                100,
                "logos/rename.png",
                title = listOf(
                    AppInfo.currLanguageBundle.shared.file.plain,
                    separateByBundledLanguage,
                    AppInfo.currLanguageBundle.shared.batch.plain,
                    separateByBundledLanguage,
                    AppInfo.currLanguageBundle.shared.rename.highlight
                ),
                result = renameFuncPageResult,
                action = singleCallback(
                    action = ActionMethod.GOTO_FUNC_PAGE
                )
            )
        )
    }
}
