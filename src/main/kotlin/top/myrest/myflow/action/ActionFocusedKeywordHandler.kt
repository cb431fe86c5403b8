/*
 * Base for keyword handlers that answer only in focus mode. enterFocusMode builds a session for a
 * pin, while the ordinary query path returns nothing.
 */
package top.myrest.myflow.action

import top.myrest.myflow.component.ActionKeywordPin

/**
 * A handler that takes over the whole action text of a pinned keyword: once pinned, every text
 * typed under the pin goes to the session made by [enterFocusMode].
 */
abstract class ActionFocusedKeywordHandler : ActionKeywordHandler {

    abstract fun enterFocusMode(pin: ActionKeywordPin): ActionFocusedSession

    /**
     * Outside focus mode the handler gives no results.
     */
    override fun queryAction(param: ActionParam): List<ActionResult> {
        return emptyList()
    }
}
