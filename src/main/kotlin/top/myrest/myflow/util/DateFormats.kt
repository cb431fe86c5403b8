/*
 * Supplies durations in milliseconds and turns timestamps into localized relative-time text, using
 * the largest unit whose threshold the elapsed time falls below. Wording comes from the current
 * language bundle. It also exposes maps of date-prefix and date-suffix producers, keyed by period
 * name.
 */
package top.myrest.myflow.util

import cn.hutool.core.date.DateUtil
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.Composes
import java.time.Duration
import java.util.Date

/**
 * DateFormats
 */
object DateFormats {

    const val SECOND = 1000L

    val minute = Duration.ofMinutes(1).toMillis()

    val hour = Duration.ofHours(1).toMillis()

    val day = Duration.ofDays(1).toMillis()

    val week = Duration.ofDays(7).toMillis()

    /**
     * 按31天计算
     */
    val month = Duration.ofDays(31).toMillis()

    /**
     * Leap days are ignored, so years are counted as 365-day blocks.
     */
    val year = Duration.ofDays(365).toMillis()

    /**
     * 时间的前缀map
     */
    val timeLastFormatMap: Map<String, () -> String>
        get() = Composes.cacheByCurrentLanguage {
            // The values are function objects, so each date is computed when it is invoked, not
            // when the map is built.
            mapOf<String, () -> String>(
                "week" to TimeLastWeek,
                "month" to TimeLastMonth,
                "halfYear" to TimeLastHalfYear,
                "year" to TimeLastYear,
            )
        }

    /**
     * 时间的后缀map
     */
    val timeAgoFormatMap: Map<String, () -> String>
        get() = Composes.cacheByCurrentLanguage {
            mapOf<String, () -> String>(
                "week" to TimeAgoWeek,
                "month" to TimeAgoMonth,
                "halfYear" to TimeAgoHalfYear,
                "year" to TimeAgoYear,
            )
        }

    /**
     * 把输入的时间戳，转化为距离当前时刻多少日期前
     */
    fun toTimeAgoFormat(timestamp: Long): String {
        val sep: String = AppInfo.currLanguageBundle.wordSep
        val now = System.currentTimeMillis()
        // A timestamp in the future gives a negative diff and lands in the moment-ago branch.
        val diff = now - timestamp
        if (diff < minute) {
            return AppInfo.currLanguageBundle.phrase.dateFormat.momentAgo
        }
        if (diff < hour) {
            // toMinutes truncates, so a diff of 150,000 ms gives 2.
            val minutes: Long = Duration.ofMillis(diff).toMinutes()
            val agoText = AppInfo.currLanguageBundle.phrase.dateFormat.minuteAgo
                .get(minutes)
            // Number and phrase are joined by the bundle's word separator, so each language
            // chooses its own spacing.
            return minutes.toString() + sep + agoText
        }
        if (diff < day) {
            val hours: Long = Duration.ofMillis(diff).toHours()
            val agoText = AppInfo.currLanguageBundle.phrase.dateFormat.hourAgo
                .get(hours)
            return hours.toString() + sep + agoText
        }
        if (diff < week) {
            val days: Long = Duration.ofMillis(diff).toDays()
            val agoText = AppInfo.currLanguageBundle.phrase.dateFormat.dayAgo
                .get(days)
            return days.toString() + sep + agoText
        }
        if (diff < month) {
            // Counts whole weeks by truncation: 10 days gives 1 and 30 days gives 4.
            val weeks: Long = Duration.ofMillis(diff).toDays() / 7
            val agoText = AppInfo.currLanguageBundle.phrase.dateFormat.weekAgo
                .get(weeks)
            return weeks.toString() + sep + agoText
        }
        if(diff < year) {
            // Counts calendar months between the two dates instead of dividing by the 31-day month
            // constant.
            val months: Long = DateUtil.betweenMonth(Date(timestamp), Date(now), false)
            val agoText = AppInfo.currLanguageBundle.phrase.dateFormat.monthAgo
                .get(months)
            return months.toString() + sep + agoText
        } else {
            // Counts whole 365-day blocks, so 400 days gives 1.
            val years: Long = Duration.ofMillis(diff).toDays() / 365
            val agoText = AppInfo.currLanguageBundle.phrase.dateFormat.yearAgo
                .get(years)
            return years.toString() + sep + agoText
        }
    }
}
