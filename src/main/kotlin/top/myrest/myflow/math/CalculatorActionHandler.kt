/*
 * Turns a typed argument into calculator results. queryArgAction passes the argument string to
 * queryResult. A "0x" prefix is parsed as hexadecimal, and anything else must pass the isValid
 * character scan before the shared ExpressRunner evaluates it. Decimal results are trimmed and get
 * copy callbacks for two decimals, the integer part and the full value, while a bare number yields
 * binary, octal and hex copies instead. The runner and its context live in the companion object,
 * so every handler instance and call shares them.
 */
package top.myrest.myflow.math

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachMoney
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Filter8
import androidx.compose.material.icons.outlined.LooksOne
import androidx.compose.material.icons.outlined.Pin
import androidx.compose.material.icons.outlined.Tag

import com.ql.util.express.DefaultContext
import com.ql.util.express.ExpressRunner

import java.math.BigDecimal

import kotlin.math.min

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionRequireArgHandler
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.ActionResultCallback
import top.myrest.myflow.action.asSuggestionResult
import top.myrest.myflow.action.getPlain
import top.myrest.myflow.action.singleCallback
import top.myrest.myflow.clipboard.Clipboards
import top.myrest.myflow.enumeration.ActionArgMode
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.util.singleList

class CalculatorActionHandler : ActionRequireArgHandler() {
    companion object {
        private val log: Logger = LoggerFactory.getLogger(CalculatorActionHandler::class.java)

        /**
         * A single evaluator shared by every call to queryResult.
         */
        private val runner = ExpressRunner(true, false)
        /**
         * Variables visible to every evaluated formula, filled once by the init block below.
         */
        private val context = DefaultContext<String, Any>()

        // 分隔数字的运算符
        private val operators = "+-*/%~^&|<>".toSet()

        /**
         * Lets formulas use the names pi and e, which MathNumber accepts as number tokens.
         */
        init {
            context.put("pi", 3.141592653589793)
            context.put("e", 2.718281828459045)
        }

        /**
         * Returns an empty list on a rejected, unparsable or failing formula instead of throwing.
         */
        internal fun queryResult(formula: String): List<ActionResult> {
            // A lone "0x" has length 2 and falls through to isValid, where 'x' is rejected.
            if (formula.startsWith("0x") && formula.length > 2) {
                // For example, "0xff" becomes 255L. This branch skips both isValid and the
                // evaluator.
                val srcRes = formula.substring(2).toLongOrNull(16) ?: return emptyList()
                val result = srcRes.toString()
                return toResults(result, srcRes, null)
            }
            if (!isValid(formula)) {
                return emptyList()
            }
            val srcRes: Any = try {
                // A thrown evaluation error is logged at info level and yields no results.
                runner.execute(formula, context, null, true, false)
            } catch (e: Exception) {
                log.info("execute math formula error", e)
                return emptyList()
            }
            // Uses compareTo rather than equals, so a zero with any scale prints as "0" before the
            // trimming below.
            val result = if (srcRes is BigDecimal && srcRes.compareTo(BigDecimal.ZERO) == 0) "0" else srcRes.toString()
            // A formula that evaluates to its own text is a bare number, such as "42", so it is
            // shown as binary ("101010") rather than as a calculation.
            if (formula == result && srcRes is Number) {
                return listOf(toBinary(srcRes))
            }

            var pointIndex = result.indexOf(".")
            // Zeros are trimmed only when there is a decimal point, so "100" stays as it is.
            // "2.500" becomes "2.5", and "3.000" becomes "3" with pointIndex -1.
            val trimmed = if (pointIndex > 0) {
                result.trimEnd('0').trimEnd('.').also {
                    // 去掉末尾的 0 后重新确定小数点位置
                    pointIndex = it.indexOf(".")
                }
            } else result

            // Without a point after trimming, callbacks stay null and toResults falls back to a
            // single full copy. The first callback truncates rather than rounds: "3.14159" gives
            // "3.14", and min keeps "2.5" from overrunning.
            val callbacks: List<ActionResultCallback>? = if (pointIndex > 0) listOf(
                ActionResultCallback(
                    icon = Icons.Outlined.AttachMoney,
                    label = AppInfo.currLanguageBundle.calculator.copyDouble,
                    result = trimmed.substring(
                        startIndex = 0, endIndex = min(pointIndex + 3, trimmed.length)
                    ),
                    actionMethod = ActionMethod.COPY_RESULT,
                    actionWindowBehavior = ActionWindowBehavior.EMPTY_LIST,
                ), ActionResultCallback(
                    icon = Icons.Outlined.Pin,
                    label = AppInfo.currLanguageBundle.calculator.copyInt,
                    result = trimmed.substring(
                        startIndex = 0, endIndex = pointIndex
                    ),
                    actionMethod = ActionMethod.COPY_RESULT,
                    actionWindowBehavior = ActionWindowBehavior.EMPTY_LIST,
                ), ActionResultCallback(
                    icon = Icons.Outlined.ContentCopy,
                    label = AppInfo.currLanguageBundle.calculator.copyFull,
                    result = trimmed,
                    actionMethod = ActionMethod.COPY_RESULT,
                    actionWindowBehavior = ActionWindowBehavior.EMPTY_LIST,
                )
            ) else null

            return toResults(trimmed, srcRes, callbacks)
        }

        /**
         * Wraps one formatted result in a single-item list, shared by the hex and decimal paths.
         */
        private fun toResults(
            result: String,
            srcRes: Any?,
            callbacks: List<ActionResultCallback>?
        ) = listOf(
            ActionResult(
                actionId = "calculator.math",
                score = 100,
                logo = "logos/calculator.png",
                title = listOf(result.getPlain()),
                subtitle = AppInfo.currLanguageBundle.shared.copyResult,
                result = srcRes.asSuggestionResult(result),
                callbacks = callbacks ?: singleCallback(
                    result = result,
                    actionMethod = ActionMethod.COPY_RESULT,
                    actionWindowBehavior = ActionWindowBehavior.EMPTY_LIST,
                ),
            )
        )

        /**
         * Checks the text token by token. Operator characters end the current number and
         * parentheses are skipped. Any other character, whitespace included, must extend a valid
         * MathNumber. Only the final token is checked for completeness, so "1+" fails because it
         * ends empty.
         */
        internal fun isValid(formula: String): Boolean {
            val number = MathNumber()
            for (c in formula.toCharArray()) {
                if (operators.contains(c)) {
                    number.clear()
                } else if (c != '(' && c != ')') {
                    if (!number.append(c)) {
                        return false
                    }
                }
            }
            return number.isValid()
        }

        /**
         * toLong drops any fraction, and a negative value prints as its 64-bit two's-complement
         * form.
         */
        private fun toBinary(result: Number): ActionResult {
            val binary = java.lang.Long.toBinaryString(result.toLong())

            return ActionResult(
                actionId = "calculator.binary",
                score = 100,
                logo = "logos/binary.png",
                title = listOf(binary.getPlain()),
                subtitle = AppInfo.currLanguageBundle.shared.copyResult,
                result = result,
                callbacks = listOf(
                    ActionResultCallback(
                        icon = Icons.Outlined.LooksOne,
                        label = AppInfo.currLanguageBundle.calculator.copyBinary,
                        result = binary,
                        actionMethod = ActionMethod.COPY_RESULT,
                        actionWindowBehavior = ActionWindowBehavior.EMPTY_LIST,
                    ), ActionResultCallback(
                        icon = Icons.Outlined.Filter8,
                        label = AppInfo.currLanguageBundle.calculator.copyOctal,
                        actionCallback = {
                            (it as? Number)?.let { Clipboards.setText(java.lang.Long.toOctalString(it.toLong())) }
                        },
                        actionWindowBehavior = ActionWindowBehavior.EMPTY_LIST,
                    ), ActionResultCallback(
                        icon = Icons.Outlined.Tag,
                        label = AppInfo.currLanguageBundle.calculator.copyHex,
                        actionCallback = {
                            (it as? Number)?.let { Clipboards.setText(java.lang.Long.toHexString(it.toLong())) }
                        },
                        actionWindowBehavior = ActionWindowBehavior.EMPTY_LIST,
                    )
                ),
            )
        }
    }

    /**
     * Requires a non-empty argument, described as one string.
     */
    override val argRequireMode = ActionArgMode.REQUIRE_NOT_EMPTY to ActionArgType.STRING.singleList()

    override fun queryArgAction(param: ActionParam): List<ActionResult> {
        val formula = param.argsToString()

        return queryResult(formula)
    }

    /**
     * A small state machine for one number token. validChars narrows as characters arrive: 17
     * chars at first (digits, L, d, D, '.', e, p, i), 14 after a digit, 13 after '.', then "i"
     * after 'p' and "$" after a suffix or constant.
     */
    private class MathNumber {
        private val allValidIntChars = "0123456789LdD"
        private val allValidDoubleChars = allValidIntChars + "."
        private val allValidChars = allValidDoubleChars + "epi"

        private val sb = StringBuilder()
        private var valid = true
        private var validChars = allValidChars

        /**
         * The length check rejects the "i" state, so a lone "p" is invalid while "pi" is valid.
         */
        fun isValid(): Boolean {
            return valid && sb.isNotEmpty() && (validChars == "$" || validChars.length > 1)
        }

        /**
         * Called for each operator, so each operand is validated on its own.
         */
        fun clear() {
            sb.clear()
            valid = true
            validChars = allValidChars
        }

        /**
         * Once invalid, a token stays invalid until clear.
         */
        fun append(c: Char): Boolean {
            if (!valid) {
                valid = false
            } else if (validChars.contains(c)) {
                if (c == 'i' || c == 'e' || c == 'D' || c == 'L' || c == 'd') {
                    sb.append(c)
                    // 后缀或常量结束当前数字，之后不再接受字符
                    validChars = "$"
                } else if (c == 'p') {
                    sb.append(c)
                    validChars = "i"
                } else if (c.isDigit()) {
                    sb.append(c)
                    // Only the initial 17-char set is longer than 14. The first digit therefore
                    // drops e, p and i, and a digit after '.' keeps the 13-char set, so "1e" and
                    // "1.5.2" are rejected.
                    if (allValidDoubleChars.length < validChars.length) {
                        validChars = allValidDoubleChars
                    }
                } else if (c == '.') {
                    sb.append(c)
                    // Removes '.' from the allowed characters, blocking a second decimal point.
                    validChars = allValidIntChars
                } else {
                    valid = false
                }
            } else {
                valid = false
            }
            return valid
        }
    }
}
