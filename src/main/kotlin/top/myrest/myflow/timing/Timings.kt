/*
 * Turns a millisecond duration into display titles. Each whole count, from days down to seconds,
 * becomes a plain title followed by a highlighted unit name in the current language, and the
 * leftover milliseconds become a subtitle. Negative durations get an expired marker first and are
 * then shown by their magnitude.
 */
package top.myrest.myflow.timing

import kotlin.math.absoluteValue
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionResultTitle
import top.myrest.myflow.action.getHighlight
import top.myrest.myflow.action.getPlain
import top.myrest.myflow.action.getSubtitle
import top.myrest.myflow.util.DateFormats

object Timings {

    fun toTimingTitles(milli: Long): List<ActionResultTitle> {
        var ms = milli
        val titles = mutableListOf<ActionResultTitle>()
        if (ms < 0) {
            titles += AppInfo.currLanguageBundle.shared.expired.getHighlight()
            ms = ms.absoluteValue
        }
        // Once a larger unit is shown, every smaller one follows even when zero, so there are no
        // gaps. The comparisons are strict, so a value exactly equal to one unit is shown in the
        // next smaller unit.
        var hasStart = false
        if (ms > DateFormats.day) {
            titles += divideToPlainTitle(ms, DateFormats.day)
            titles += AppInfo.currLanguageBundle.phrase.timing.day.getHighlight()
            ms %= DateFormats.day
            hasStart = true
        }
        if (hasStart || ms > DateFormats.hour) {
            titles += divideToPlainTitle(ms, DateFormats.hour)
            titles += AppInfo.currLanguageBundle.phrase.timing.hour.getHighlight()
            ms %= DateFormats.hour
            hasStart = true
        }
        if (hasStart || ms > DateFormats.minute) {
            titles += divideToPlainTitle(ms, DateFormats.minute)
            titles += AppInfo.currLanguageBundle.phrase.timing.minute.getHighlight()
            ms %= DateFormats.minute
            hasStart = true
        }
        if (hasStart || ms > DateFormats.SECOND) {
            titles += divideToPlainTitle(ms, DateFormats.SECOND)
            titles += AppInfo.currLanguageBundle.phrase.timing.second.getHighlight()
            ms %= DateFormats.SECOND
        }
        // The millisecond remainder is always appended, so zero yields a lone 0 subtitle.
        titles += ms.toString().getSubtitle()
        return titles
    }

    private fun divideToPlainTitle(dividend: Long, divide: Long): ActionResultTitle {
        return (dividend / divide).toString().getPlain()
    }
}
