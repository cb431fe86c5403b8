/*
 * Adapts a handler so queryAction returns its lazyQuery result as a one-element list, or an empty
 * list when lazyQuery returns null.
 */
package top.myrest.myflow.baseimpl.action

import top.myrest.myflow.action.ActionKeywordHandler
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionResult

internal class ActionKeywordLazyHandlerWrapper(private val handler: ActionKeywordHandler) :
    ActionKeywordHandler {
    override fun queryAction(param: ActionParam): List<ActionResult> {
        return listOf(handler.lazyQuery(param) ?: return emptyList())
    }
}
