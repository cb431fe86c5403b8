/*
 * Produces the date twelve months before now, in hutool's yyyyMMdd pattern, followed by a minus
 * sign, computed on each call.
 */
package top.myrest.myflow.util

import cn.hutool.core.date.DatePattern
import cn.hutool.core.date.DateUtil
import java.util.Date

/**
 * 十二个月前的日期加 "-"
 */
internal object TimeLastYear : Function0<String> {

    override fun invoke(): String {
        return DatePattern.PURE_DATE_FORMAT.format(DateUtil.offsetMonth(Date(), -12)) + "-"
    }
}
