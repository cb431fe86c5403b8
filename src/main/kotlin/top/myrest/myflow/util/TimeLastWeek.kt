/*
 * Produces the date one week before now, in hutool's yyyyMMdd pattern, followed by a minus sign,
 * computed on each call.
 */
package top.myrest.myflow.util

import cn.hutool.core.date.DatePattern
import cn.hutool.core.date.DateUtil
import java.util.Date

/**
 * 一周前的日期加 "-"
 */
internal object TimeLastWeek : Function0<String> {

    override fun invoke(): String {
        return DatePattern.PURE_DATE_FORMAT.format(DateUtil.offsetWeek(Date(), -1)) + "-"
    }
}
