/*
 * Checks which inputs the calculator handler accepts and what it returns: an expression result
 * with copy callbacks, and for a plain number a base-conversion result. query passes the text both
 * as the single string argument and as the third ActionParam value.
 */
package top.myrest.myflow.math

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.enumeration.ActionArgType

class CalculatorActionHandlerTest {

    private fun query(text: String): List<ActionResult> =
        CalculatorActionHandler().queryAction(ActionParam("calc", listOf(ActionParam.Arg(text, ActionArgType.STRING)), text))

    @Test
    fun onlyPlainArithmeticIsAccepted() {
        assertTrue(CalculatorActionHandler.isValid("1+2*3"))
        assertTrue(CalculatorActionHandler.isValid("(1.5+pi)*2"))
        assertTrue(CalculatorActionHandler.isValid("10L%3"))
        // Spaces, a second decimal point, a function name and a trailing operator each make input
        // invalid.
        assertFalse(CalculatorActionHandler.isValid("1 + 2"))
        assertFalse(CalculatorActionHandler.isValid("1.2.3"))
        assertFalse(CalculatorActionHandler.isValid("sin(1)"))
        assertFalse(CalculatorActionHandler.isValid("1+"))
        // An unknown letter yields no results rather than an error.
        assertTrue(query("1+x").isEmpty())
    }

    @Test
    fun expressionGivesItsValue() {
        val result = query("1+2*3").single()
        assertEquals("calculator.math", result.actionId)
        assertEquals("7", result.getTitleString())
        // A whole-number result carries a single copy callback.
        assertEquals(listOf<Any?>("7"), result.callbacks.map { it.result })
    }

    @Test
    fun fractionOffersTwoDecimalsIntegerAndFullCopies() {
        val result = query("10/4").single()
        assertEquals("2.5", result.getTitleString())
        // For a fraction, the callbacks are the value to two decimals, an integer form, and the
        // full value. For 2.5 the first and last are equal, and for pi the first two are 3.14 and
        // 3.
        assertEquals(listOf<Any?>("2.5", "2", "2.5"), result.callbacks.map { it.result })
        assertEquals(listOf<Any?>("3.14", "3"), query("pi").single().callbacks.take(2).map { it.result })
    }

    @Test
    fun numbersGiveBaseConversions() {
        // A lone hex literal converts to decimal: 1*16 + 15 = 31.
        assertEquals("31", query("0x1f").single().getTitleString())
        assertTrue(query("0x1f+1").isEmpty())
        assertTrue(query("0x1fg").isEmpty())
        // Hex mixed into an expression, a non-hex digit, and 17 hex digits (more than 64 bits) all
        // give nothing.
        assertTrue(query("0x1ffffffffffffffff").isEmpty())
        val binary = query("42").single()
        assertEquals("calculator.binary", binary.actionId)
        // 42 = 32 + 8 + 2, which is 101010 in binary.
        assertEquals("101010", binary.getTitleString())
        assertEquals(3, binary.callbacks.size)
    }
}
