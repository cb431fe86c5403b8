/*
 * Produces a minus sign followed by the date six calendar months before now, in hutool's yyyyMMdd
 * pattern, computed on each call.
 */
package top.myrest.myflow.util

import cn.hutool.core.date.DatePattern
import cn.hutool.core.date.DateUtil
import java.util.Date

/**
 * "-" 加六个月前的日期
 */
internal object TimeAgoHalfYear : Function0<String> {

    override fun invoke(): String {
        return "-" + DatePattern.PURE_DATE_FORMAT.format(DateUtil.offsetMonth(Date(), -6))
    }
}
