/*
 * Runs QLExpress scripts with one shared ExpressRunner and turns their return values into action
 * results.
 */
package top.myrest.myflow.action

import com.ql.util.express.DefaultContext
import com.ql.util.express.ExpressRunner

/**
 * 执行 QLExpress 脚本
 */
object QeActionHandler {

    private val runner = ExpressRunner()

    /**
     * @return 脚本的返回值
     */
    fun execute(expression: String, ctx: DefaultContext<String, Any?>): Any? {
        // No error list is passed, the compiled script is cached and tracing is off.
        return runner.execute(expression, ctx, null, true, false)
    }

    /**
     * 返回 [ActionResult] 或其集合时原样返回，其它返回值作为单个结果的 result
     */
    fun executeAsResults(expression: String, ctx: DefaultContext<String, Any?>): List<ActionResult> {
        return when (val result = execute(expression, ctx)) {
            null -> emptyList()
            is ActionResult -> listOf(result)
            is Collection<*> -> if (result.isNotEmpty() && result.all { it is ActionResult }) {
                result.filterIsInstance<ActionResult>()
            } else {
                listOf(ActionResult("", result = result))
            }
            else -> listOf(ActionResult("", result = result))
        }
    }
}
