/*
 * Evaluates date formulas made of an optional base date followed by offset and rounding segments,
 * such as now-1d<d. parseFormula scans the text right to left, gathering unit letters and amount
 * digits until an operator closes a segment, then passes the remaining prefix to toDate. The
 * segments are then applied in written order, each through offsetDate, beginCalc and endCalc,
 * where only the step matching its operator changes the date.
 */
package top.myrest.myflow.timing

import cn.hutool.core.date.DateField
import cn.hutool.core.date.DateTime
import cn.hutool.core.date.DateUtil
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object Dates {
    private val log: Logger = LoggerFactory.getLogger(Dates::class.java)

    const val NOW = "now"
    /**
     * Segments may only name these units, so the else branches of the three per-unit when blocks
     * are not reached from parseFormula.
     */
    private val units = setOf("y", "m", "d", "w", "h", "min", "s", "ms")
    private val operators = setOf('+', '-', '<', '>')
    /**
     * Keyed by input length, so toDate tries exactly one pattern per length and two formats of
     * equal length cannot coexist.
     */
    private val patternMap = mutableMapOf(
        8 to "yyyyMMdd",
        10 to "yyyy-MM-dd",
        14 to "yyyyMMddHHmmss",
        15 to "yyyyMMdd HHmmss",
        17 to "yyyyMMddHHmmssSSS",
        18 to "yyyyMMdd HHmmssSSS",
        19 to "yyyy-MM-dd HH:mm:ss",
        23 to "yyyy-MM-dd HH:mm:ss.SSS",
    )

    internal fun parseFormula(formula: String): DateTime? {
        var i = formula.lastIndex
        var date: DateTime? = null
        val unit = StringBuilder()
        val offset = StringBuilder()
        val offsets = mutableListOf<OffsetSegment>()
        // Index -1 stands for a virtual '+' before the first character, so the leftmost segment or
        // a leading now is closed like any other.
        while (i >= -1) {
            val c = if (i < 0) '+' else formula[i]

            if (c.isLetter()) {
                // A letter to the left of collected digits means two segments with no operator
                // between them, as in 1d1d, which is rejected.
                if (offset.isNotEmpty()) return null
                unit.insert(0, c)
            } else if (c.isDigit()) {
                // A digit with no pending unit must be the last digit of the base date, so
                // scanning stops and i marks where that date ends.
                if (unit.isEmpty()) break
                offset.insert(0, c)
            } else if (operators.contains(c)) {
                val u = unit.toString()
                // now becomes the base only at the very start and without digits; anywhere else it
                // fails the unit check below.
                if (i < 0 && offset.isEmpty() && u.equals(NOW, true)) {
                    date = DateTime() // now date
                    break
                } else if (u.isEmpty() || !units.contains(u)) {
                    return null
                }
                if ((c == '<' || c == '>') && offset.isEmpty()) {
                    offsets += OffsetSegment(c, "", u)
                } else if ((c == '+' || c == '-') && offset.isNotEmpty()) {
                    // Digits too long for a Long are rejected here, which
                    // OffsetSegment.offsetValue relies on.
                    val amount = offset.toString().takeIf { it.toLongOrNull() != null } ?: return null
                    offsets += OffsetSegment(c, amount, u)
                } else {
                    return null
                }
                unit.clear()
                offset.clear()
            }
            i--
        }
        if (date == null) {
            // With no date prefix, as in 1d, offsets start from epoch millisecond zero.
            date = if (i >= 0) toDate(formula.substring(0, i + 1)) else DateTime(0)
        }
        if (date == null) {
            return null
        }
        // Segments were collected right to left, so walking down from the last index applies them
        // left to right: for now-1d<d, one day is subtracted first and the result is then rounded
        // to the start of that day.
        var x = offsets.lastIndex
        while (x >= 0) {
            date = date!!.offsetDate(offsets[x])
            date = date!!.beginCalc(offsets[x])
            date = date!!.endCalc(offsets[x])
            x--
        }
        return date
    }

    private fun DateTime.endCalc(offset: OffsetSegment): DateTime = if (offset.op != '>') {
        this
    } else {
        when (offset.unit) {
            "y" -> DateUtil.endOfYear(this)
            "m" -> DateUtil.endOfMonth(this)
            "w" -> DateUtil.endOfWeek(this)
            "d" -> DateUtil.endOfDay(this)
            "h" -> DateUtil.endOfHour(this)
            "min" -> DateUtil.endOfMinute(this)
            "s" -> DateUtil.endOfSecond(this)
            "ms" -> this
            else -> TODO()
        }
    }

    internal fun toDate(date: String): DateTime? {
        // Empty input yields epoch zero, and now is matched ignoring case.
        if (date.isEmpty()) return DateTime(0)
        if (date.equals(NOW, true)) return DateTime()
        val formatter = patternMap[date.length] ?: return null
        // Each pattern letter must face a digit and every other character must match exactly, so
        // 2024/01/01 fails against yyyy-MM-dd before any parsing.
        for (i in formatter.indices) {
            val c = formatter[i]
            if (c.isLetter()) {
                if (!date[i].isDigit()) return null
                continue
            }
            if (c != date[i]) return null
        }
        return try {
            DateUtil.parse(date, formatter)
        } catch (e: Exception) {
            log.warn("parse date pattern error", e)
            null
        }
    }

    private fun DateTime.beginCalc(offset: OffsetSegment): DateTime = if (offset.op != '<') {
        this
    } else {
        when (offset.unit) {
            "y" -> DateUtil.beginOfYear(this)
            "m" -> DateUtil.beginOfMonth(this)
            "w" -> DateUtil.beginOfWeek(this)
            "d" -> DateUtil.beginOfDay(this)
            "h" -> DateUtil.beginOfHour(this)
            "min" -> DateUtil.beginOfMinute(this)
            "s" -> DateUtil.beginOfSecond(this)
            "ms" -> this
            else -> TODO()
        }
    }

    private fun DateTime.offsetDate(offset: OffsetSegment): DateTime {
        if (offset.op != '+' && offset.op != '-') return this
        val base = if (offset.op == '+') 1 else -1
        val intMax = Int.MAX_VALUE.toLong()
        var offsetAmount = offset.offsetValue
        var d = this
        while (offsetAmount > 0) {
            // DateTime.offset takes an Int, so large amounts are applied in chunks of at most
            // Int.MAX_VALUE: 3000000000 ms becomes 2147483647 then 852516353.
            val inOffset = minOf(intMax, offsetAmount).toInt()
            offsetAmount -= inOffset.toLong()
            d = d.offset(
                when (offset.unit) {
                    "y" -> DateField.YEAR
                    "m" -> DateField.MONTH
                    "w" -> DateField.WEEK_OF_YEAR
                    "d" -> DateField.DAY_OF_YEAR
                    "h" -> DateField.HOUR
                    "min" -> DateField.MINUTE
                    "s" -> DateField.SECOND
                    "ms" -> DateField.MILLISECOND
                    else -> TODO()
                }, inOffset * base
            )
        }
        return d
    }

    private data class OffsetSegment(val op: Char, val offset: String, val unit: String) {
        /**
         * parseFormula rejects digits beyond Long range, so toLong does not throw here.
         */
        val offsetValue: Long
            get() = if (offset.isEmpty()) 0 else offset.toLong()
    }
}
