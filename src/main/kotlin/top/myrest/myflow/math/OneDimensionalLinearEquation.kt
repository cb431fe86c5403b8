/*
 * Solves a linear equation in x, given as a string, by rewriting it as a division expression and
 * passing that to the calculator handler. parseFormulaToToken splits the text at '=' into signed
 * terms through TokenMedium, which also cuts products into factor sub-tokens at top-level
 * brackets. adjustTokens moves x terms left and constants right with flipped signs, expanding
 * brackets that hold x. replaceVariable sums the x coefficients into a denominator, and
 * toExpression joins the constants into a numerator. Any step that cannot handle the input yields
 * an empty string, which queryArgAction turns into no result.
 */
package top.myrest.myflow.math

import java.util.stream.Stream
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionRequireArgHandler
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.getPlain
import top.myrest.myflow.action.singleCallback
import top.myrest.myflow.enumeration.ActionArgMode
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.util.singleList

/**
 * 注意eval表达式中不支持同一个符号内多个*和/连续(例：-1表达式不支持*-1或/-1)，不支持2个*和/的变量相乘(例：2x*3x或x/x或2x*-1)，这里需要去掉时才删除
 */
class OneDimensionalLinearEquation : ActionRequireArgHandler() {

    /**
     * The handler takes a single string argument that must not be empty.
     */
    override val argRequireMode = ActionArgMode.REQUIRE_NOT_EMPTY to ActionArgType.STRING.singleList()

    override fun queryArgAction(param: ActionParam): List<ActionResult> {
        val keyword = param.argsToString()
        val expression = parseFormula(keyword)
        // An empty expression means the equation could not be reduced, so nothing is offered.
        if (expression.isEmpty()) return listOf()

        // Only the first calculator result is used, and none means no result here either.
        val calcResult = CalculatorActionHandler.queryResult(expression).firstOrNull() ?: return listOf()
        // The shown text is "x=" plus the first title part of the calculator result, and the
        // computed result is kept for the copy action.
        return listOf(
            ActionResult(
                "equation.linear.dimension.one", "", 99,
                "logos/equation.png",
                listOf(getPlain("x=${calcResult.title.first().value}")),
                AppInfo.currLanguageBundle.shared.copyResult, calcResult.result,
                singleCallback(actionMethod = ActionMethod.COPY_RESULT),
            )
        )
    }

    /**
     * For "2x+3=7" the 3 moves right as -3 and the left keeps 2x, so the result is "(7-3)/(2)",
     * which evaluates to 2.
     */
    internal fun parseFormula(formula: String): String {
        val (leftEquationTokens, rightEquationTokens) = parseFormulaToToken(formula)
        // A missing '=' leaves the right side empty and rejects the input.
        if (leftEquationTokens.isEmpty() || rightEquationTokens.isEmpty()) return ""

        adjustTokens(leftEquationTokens, rightEquationTokens)
        // After moving, the left side holds only x terms, and none means there is nothing to solve
        // for.
        if (leftEquationTokens.isEmpty()) return ""

        val (denominator, parsed) = replaceVariable(leftEquationTokens)
        if (!parsed) return ""

        val numerator = toExpression(rightEquationTokens)

        return "($numerator)/($denominator)"
    }

    private fun parseFormulaToToken(formula: String): Pair<MutableList<EquationToken>, MutableList<EquationToken>> {
        val leftEquationTokens = mutableListOf<EquationToken>()
        val rightEquationTokens = mutableListOf<EquationToken>()

        var currentTokens = leftEquationTokens
        val bracketStack = mutableListOf<Char>()
        val tokenMedium = TokenMedium()
        for (i in formula.indices) {
            val char = formula[i]
            when {
                char == '=' -> {
                    // '=' closes the last left term and starts the right side with a '+' sign.
                    tokenMedium.addToToken(currentTokens, '+')
                    currentTokens = rightEquationTokens
                }

                char == '(' -> {
                    bracketStack.add(char)
                    tokenMedium.append(char, true)
                }

                char == ')' -> {
                    // A ')' without a matching '(' stops parsing and returns the terms gathered so
                    // far.
                    if (bracketStack.isEmpty()) return leftEquationTokens to rightEquationTokens
                    tokenMedium.append(char, true)
                    bracketStack.removeLast()
                    // Ending the text on ')' flushes the pending term, since no later sign or '='
                    // will.
                    if (i >= formula.lastIndex) tokenMedium.addToToken(currentTokens, '+')
                }

                bracketStack.isEmpty() -> when (char) {
                    '+', '-' -> tokenMedium.addToToken(currentTokens, char)
                    else -> {
                        tokenMedium.append(char, false)
                        if (i >= formula.lastIndex) tokenMedium.addToToken(currentTokens, '+')
                    }
                }

                else -> tokenMedium.append(char, true)
            }
        }
        return leftEquationTokens to rightEquationTokens
    }

    /**
     * Drops the x from each left term to leave its coefficient, and returns their sum with a flag.
     * A bare "x" gives 1 with its sign. "2*x" gives 2 because the '*' before x is removed. "x/3"
     * gives "1/3" because a leading '*' or '/' gets a 1 in front. An x after a top-level '/', a
     * second x, or an x followed by a letter or digit clears the flag.
     */
    private fun replaceVariable(tokens: List<EquationToken>): Pair<String, Boolean> {
        var parsed = true
        val exp = tokens.joinToString("") { token ->
            if (!parsed) return@joinToString ""

            if (token.expression == "x") return@joinToString when (token.operator) {
                '-' -> "-1"
                else -> "+1"
            }

            val tokenSb = StringBuilder()
            var divide = false
            var isOutBracket = true
            var xCount = 0
            token.expression.forEachIndexed { i, char ->
                // 防止单项式出现过多的x或符号
                if (!parsed) return@forEachIndexed

                if (char == '(') isOutBracket = false
                if (char == ')') isOutBracket = true
                if (char == '*' || char == '/') {
                    if (isOutBracket && char == '/') divide = true
                    if (tokenSb.isEmpty()) tokenSb.append("1")
                }
                if (char == 'x') {
                    if (!divide && xCount < 1) {
                        ++xCount
                        if (tokenSb.lastOrNull() == '*') tokenSb.deleteCharAt(tokenSb.lastIndex)
                        if (token.expression.getOrNull(i + 1)?.isLetterOrDigit() == true) parsed = false
                    } else {
                        parsed = false
                    }
                } else {
                    tokenSb.append(char)
                }
            }
            "${token.operator}$tokenSb"
        }
        // The leading '+' of the first term is removed so the sum starts with a number.
        return exp.removePrefix("+") to parsed
    }

    private fun toExpression(tokens: List<EquationToken>): String {
        // With no constant terms the numerator is 0, giving x = 0.
        if (tokens.isEmpty()) return "0"

        return tokens.joinToString("") { token -> "${token.operator}${token.expression}" }.removePrefix("+")
    }

    private fun adjustTokens(
        leftEquationTokens: MutableList<EquationToken>,
        rightEquationTokens: MutableList<EquationToken>,
    ) {
        // move() flips each sign: x terms go left first, then constants go right.
        moveToken(rightEquationTokens, leftEquationTokens) { it.hasVariable }
        moveToken(leftEquationTokens, rightEquationTokens) { !it.hasVariable }

        if (leftEquationTokens.isEmpty() || !leftEquationTokens.all { it.hasVariable }) return

        // Expansion is skipped when a term multiplies two factors that both contain x, since such
        // a product is not linear.
        val hasMultipleVariableTokens = leftEquationTokens.any { token ->
            token.subTokens.count { it.hasVariable } > 1
        }
        if (hasMultipleVariableTokens) return

        // The stream is collected before the list is cleared because it reads the list lazily.
        val expandedTokens = expandExpression(leftEquationTokens).toList()
        leftEquationTokens.clear()
        leftEquationTokens.addAll(expandedTokens)
        // Expansion can produce constants such as "2*1", which move right with flipped sign.
        moveToken(leftEquationTokens, rightEquationTokens) { !it.hasVariable }
    }

    /**
     * Recursively replaces each term with x inside brackets by one term per inner term. A new
     * term's sign is '+' when outer and inner signs match and '-' otherwise, so -(x-1) yields -x
     * and +1. New terms have no sub-tokens and no bracket mark. Other terms pass through
     * unchanged.
     */
    internal fun expandExpression(list: List<EquationToken>): Stream<EquationToken> {
        return list.stream().flatMap { token: EquationToken ->
            when {
                token.variableInBracket -> {
                    when {
                        token.subTokens.isNotEmpty() -> {
                            // In a product such as "2*(x+1)", the first factor containing x is the
                            // bracket to expand, and its inner text is parsed as a left side.
                            val index = token.subTokens.indexOfFirst { it.hasVariable }
                            val bracketToken = token.subTokens[index]
                            val innerFormula = bracketToken.expression.substring(1, bracketToken.expression.lastIndex)
                            val innerTokens = parseFormulaToToken(innerFormula).first

                            expandExpression(innerTokens).map { expanded ->
                                token.subTokens[index] = expanded
                                val tokenSb = StringBuilder()
                                token.subTokens.forEachIndexed { i, subToken ->
                                    tokenSb.append(subToken.expression)
                                    // A factor's operator is the '*' or '/' after it. At the
                                    // expanded slot the bracket's own operator is used because the
                                    // inner term carries a sign. The trailing operator is cut off
                                    // below.
                                    tokenSb.append(if (i == index) bracketToken.operator else subToken.operator)
                                }
                                EquationToken(
                                    tokenSb.substring(0, tokenSb.lastIndex),
                                    if (token.operator == expanded.operator) '+' else '-',
                                    expanded.hasVariable,
                                    false,
                                )
                            }
                        }
                        else -> {
                            // A term that is only a bracket, such as "(x+1)", is unwrapped and its
                            // inner terms expanded directly.
                            val innerTokens = parseFormulaToToken(token.expression.substring(1, token.expression.lastIndex)).first
                            expandExpression(innerTokens).map { expanded ->
                                EquationToken(
                                    expanded.expression,
                                    if (token.operator == expanded.operator) '+' else '-',
                                    expanded.hasVariable,
                                    false,
                                )
                            }
                        }
                    }
                }
                else -> listOf(token).stream()
            }
        }
    }

    /**
     * Moves matching terms from src to target in order, flipping their signs.
     */
    private fun moveToken(src: MutableList<EquationToken>, target: MutableList<EquationToken>, predicate: (EquationToken) -> Boolean) {
        val iterator = src.iterator()
        while (iterator.hasNext()) {
            val token = iterator.next()
            if (predicate(token)) {
                target.add(token.move())
                iterator.remove()
            }
        }
    }

    /**
     * operator is the term's sign, or for a sub-token the '*' or '/' that follows the factor.
     * subTokens holds a product's factors, and variableInBracket marks an x inside brackets.
     */
    data class EquationToken(
        val expression: String,
        val operator: Char,
        val hasVariable: Boolean,
        val variableInBracket: Boolean,
        val subTokens: MutableList<EquationToken> = mutableListOf(),
    ) {
        /**
         * Any sign other than '+' becomes '+', and the copy shares the same subTokens list.
         */
        fun move(): EquationToken {
            return EquationToken(expression, if (operator == '+') '-' else '+', hasVariable, variableInBracket, subTokens)
        }
    }

    /**
     * Collects the characters, sign and factors of the term being read until addToToken writes it
     * out and resets for the next term.
     */
    private class TokenMedium {
        private val sb = StringBuilder()
        private var op = '+'
        private var hasVariable = false
        private var variableInBracket = false
        private var openBracketCount = 0
        private var subTokens = mutableListOf<EquationToken>()
        /**
         * Start position in sb of the factor being read.
         */
        private var subIndex = 0

        fun append(char: Char, inBracket: Boolean) {
            sb.append(char)
            if (char == 'x') {
                hasVariable = true
                if (inBracket) variableInBracket = true
            }
            // At top level, a factor ends when '(' opens or a character other than '*' or '/'
            // comes one or two places after ')'. The text since subIndex, minus the current
            // character, becomes a sub-token with any trailing '*' or '/' peeled off. For
            // "(x+1)*2" the '2' cuts "(x+1)" with '*', and "2*(" cuts "2" with '*'.
            if (openBracketCount == 0 && char != '*' && char != '/' && (char == '(' || sb.getOrNull(sb.lastIndex - 2) == ')' || sb.getOrNull(sb.lastIndex - 1) == ')')) {
                val subExp = sb.substring(subIndex, sb.lastIndex)
                val (exp, op) = parseExprOp(subExp, arrayOf('*', '/'))
                // An empty slice, as when a term starts with '(', adds nothing.
                if (exp.isNotEmpty()) {
                    subTokens.add(EquationToken(exp, op, exp.contains('x'), variableInBracket))
                    subIndex = sb.lastIndex
                }
            }
            if (char == '(') openBracketCount += 1
            if (char == ')') openBracketCount -= 1
        }

        private fun parseExprOp(expr: String, ops: Array<Char>): Pair<String, Char> {
            if (expr.isEmpty()) return "" to '*'
            ops.forEach { op ->
                if (expr.endsWith(op)) return expr.substring(0, expr.length - 1) to op
            }
            // Without a trailing operator, a factor such as "(x+1)" in "(x+1)2" defaults to '*'.
            return expr to ops.first()
        }

        fun addToToken(list: MutableList<EquationToken>, newOp: Char) {
            // An empty term only replaces the sign, so in "2+-3" the 3 gets '-'.
            if (sb.isEmpty()) return toDefault(newOp)

            // The last factor is added only when the term already has factors and no bracket is
            // left open.
            if (subTokens.isNotEmpty() && openBracketCount == 0) {
                val exp = sb.substring(subIndex)
                subTokens.add(EquationToken(exp, '*', exp.contains('x'), variableInBracket))
            }

            list.add(EquationToken(sb.toString(), op, hasVariable, variableInBracket, subTokens))
            toDefault(newOp)
        }

        private fun toDefault(newOp: Char) {
            sb.clear()
            op = newOp
            hasVariable = false
            variableInBracket = false
            openBracketCount = 0
            subTokens = mutableListOf()
            subIndex = 0
        }
    }
}
