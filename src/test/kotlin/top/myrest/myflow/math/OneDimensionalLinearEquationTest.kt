/*
 * Tests the one-variable linear solver. parseFormula rewrites an equation as a quotient of moved
 * constants over collected x coefficients, and queryAction evaluates that quotient to a single
 * "x=" title, or gives no result for an unsupported form.
 */
package top.myrest.myflow.math

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.enumeration.ActionArgType

class OneDimensionalLinearEquationTest {

    private val equation = OneDimensionalLinearEquation()

    private fun solve(text: String): String? =
        equation.queryAction(ActionParam("eq", listOf(ActionParam.Arg(text, ActionArgType.STRING)), text))
            .singleOrNull()?.getTitleString()

    @Test
    fun termsWithXGoLeftAndConstantsRight() {
        // The 3 moves to the right with its sign flipped, giving (7-3), and the x coefficient 2
        // becomes the divisor.
        assertEquals("(7-3)/(2)", equation.parseFormula("2x+3=7"))
        // 3x moves left as -3, giving (1-3), and the constants give (-1-5); -6 / -2 is 3.
        assertEquals("(-1-5)/(1-3)", equation.parseFormula("x+5=3x-1"))
        assertEquals("x=2", solve("2x+3=7"))
        assertEquals("x=3", solve("x+5=3x-1"))
        assertEquals("x=3", solve("2x+x=9"))
    }

    @Test
    fun divisorsAndBracketsAreExpanded() {
        assertEquals("x=6", solve("x/2=3"))
        assertEquals("x=3", solve("2*(x+1)=8"))
        assertEquals("x=-4", solve("-(x-2)=6"))
    }

    @Test
    fun unsupportedFormsGiveNothing() {
        // No x, a product of x terms, a coefficient written after x, or a missing "=" each give an
        // empty string.
        assertEquals("", equation.parseFormula("3=4"))
        assertEquals("", equation.parseFormula("2x*3x=1"))
        assertEquals("", equation.parseFormula("x2=1"))
        assertEquals("", equation.parseFormula("2x+3"))
        assertTrue(solve("x/x=1") == null)
    }
}
