/*
 * Checks arguments against the declared mode and types before delegating. An empty list fails
 * REQUIRE_NOT_EMPTY, arguments that all match go straight to queryArgAction, and mismatched ones
 * are turned into STRING arguments only when STRING is accepted.
 */
package top.myrest.myflow.action

import top.myrest.myflow.enumeration.ActionArgMode
import top.myrest.myflow.enumeration.ActionArgType

/**
 * A handler that states which arguments it takes. [queryArgAction] is called only when the
 * arguments fit [argRequireMode].
 */
abstract class ActionRequireArgHandler : ActionKeywordHandler {

    /**
     * The mode, and the argument types accepted. An empty type list accepts no argument at all.
     */
    abstract val argRequireMode: Pair<ActionArgMode, List<ActionArgType>>

    abstract fun queryArgAction(param: ActionParam): List<ActionResult>

    override fun queryAction(param: ActionParam): List<ActionResult> {
        val (mode, types) = argRequireMode
        if (mode == ActionArgMode.REQUIRE_NOT_EMPTY && param.args.isEmpty()) {
            return emptyList()
        }
        // all is true for an empty list, so with any mode other than REQUIRE_NOT_EMPTY no
        // arguments reach queryArgAction; with an empty type list only that case passes.
        if (param.args.all { it.type in types }) {
            return queryArgAction(param)
        }
        // An argument of a type the handler does not take is passed as plain text when text is
        // accepted; otherwise the handler has nothing to say about this input.
        if (!types.contains(ActionArgType.STRING)) {
            return emptyList()
        }
        // Matching arguments are kept; others become text. With types [STRING] and a file
        // argument, the file becomes a STRING argument holding its absolute path.
        val args = param.args.map {
            if (it.type in types) it else ActionParam.Arg(it.strValue, ActionArgType.STRING)
        }
        return queryArgAction(param.copy(args = args))
    }
}
