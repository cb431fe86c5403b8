package top.myrest.myflow.timing

import cn.hutool.core.date.DateUtil
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DatesTest {

    private fun fmt(formula: String) = Dates.parseFormula(formula)?.let { DateUtil.formatDateTime(it) }

    @Test
    fun offsetsApplyInWrittenOrderFromABaseDate() {
        assertEquals("2024-03-01 00:00:00", fmt("2024-01-31+1m<m+1m"))
        assertEquals("2024-02-01 00:00:00", fmt("20240131+1d"))
        assertEquals("2024-01-31 23:59:59", fmt("2024-01-31 10:20:30>d"))
    }

    @Test
    fun malformedFormulasGiveNull() {
        assertNull(Dates.parseFormula("2024-01-31+1q"))
        assertNull(Dates.parseFormula("2024-01-31+d"))
        assertNull(Dates.parseFormula("2024/01/31+1d"))
    }
}
